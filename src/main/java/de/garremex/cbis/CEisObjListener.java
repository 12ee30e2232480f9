package de.garremex.cbis;

/** callbacks for CEisObj */
public interface CEisObjListener
{
	/** new data or a confirmation message has been received */
	public void OnEisObjNotification( CEisObj sender );

	/** Connection goes online or offline */
	public void OnEisObjStatus( CEisObj sender );

	/** device has been physically removed or added */
	public void OnEisObjConfiguration( CEisObj sender );

	/** userinterface needs updating.
	* data hasn't been received, but we thought the receiver might be interested in this information */
	public void OnEisObjUpdateUI( CEisObj sender, CHint hint );
}
