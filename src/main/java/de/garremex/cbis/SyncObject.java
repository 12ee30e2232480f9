package de.garremex.cbis;

//==================================================================================================
/**
 * A helper class that associates each hint and every call of the server asynchron
 * by blocking the calling thread!
 */
class SyncObject {

	/**
	 * Maximum time sync() blocks, in milliseconds.
	 */
	public static long timeOutTick = 1000;

	private static int	nID;
	private int		m_nID;
	private CHint		m_hint;
	private boolean	m_synchron;
	private boolean	m_signalled;

	public int[]	m_data;

	public boolean	m_result;

	//-----------------------------------------------------------------------------------------------
	public SyncObject(CHint hint, boolean synchron) {
		m_synchron = synchron;
		m_nID = ++nID;           // increment id every time a new Sync Object is created
		// Skips zero when the static counter wraps past Integer.MAX_VALUE, so a live object never
		// gets ID 0; the counter is not synchronized across threads.
		if (nID == 0)
			nID++;
		m_hint = hint;
		m_data = null;
	}

	//-----------------------------------------------------------------------------------------------
	public synchronized boolean sync() {    // block calling thread
		try {
			// Returns true after a signal or after timeOutTick milliseconds alike, so a true
			// result doesn't prove signal() was called; a signal sent before sync() is kept.
			if (!m_signalled)
				wait(timeOutTick);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	//-----------------------------------------------------------------------------------------------
	public synchronized void signal() {
		m_signalled = true;
		notify();
	}

	//-----------------------------------------------------------------------------------------------
	public int getID() {
		return m_nID;
	}

	//-----------------------------------------------------------------------------------------------
	public boolean isSynchron() {
		return m_synchron;
	}

	//-----------------------------------------------------------------------------------------------
	public CHint getObject() {
		return m_hint;
	}

}
