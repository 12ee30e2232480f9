/*
 * Runs on its own thread to start the CBCM service through the client and then register again, by
 * concrete type, every snapshotted item that carries no registration flag. Exceptions from the
 * service start and from each registration are caught and dropped, so the loop still runs and one
 * failing item does not stop the rest.
 */
package de.garremex.cbis;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

class CBISClient_init
	extends
		Thread
{
	private Socket		m_cbisSocket;

	private CBISClient	m_cbisClient;

	private Vector		m_itemVector;

	private String		m_clientName;

	CBISClient_init( CBISClient client, Vector items )
	{
		m_cbisClient = client;
		// Iterates a shallow copy, so later changes to the caller's vector do not affect this
		// pass.
		m_itemVector = (Vector) items.clone();
		m_clientName = client.getClientName();
	}

	public void run()
	{
		try
		{
			m_cbisClient.CBCM_ServiceStart(
											32769,
											0x0000000001000000L,
											m_clientName,
											null,
											null );
		}
		catch ( IOException e )
		{

		}
		Enumeration enumeration = m_itemVector.elements();

		while ( enumeration.hasMoreElements() )
		{
			CBISItem item = (CBISItem) enumeration.nextElement();

			synchronized ( item )
			{
				// Only items without any registration state are
				// registered again

				try
				{
					// ITEM_FLAG_REGS joins the request, registered and error bits, so an item with
					// any of them set is skipped.
					if ( ( item.m_flagsReg & CBISItem.ITEM_FLAG_REGS ) == 0 )
					{

						if ( item instanceof CEisObj )
						{

							m_cbisClient.CBISRegisterEisObj( (CEisObj) item );

						}
						else if ( item instanceof CDirectObj )
						{

							m_cbisClient.CBISRegisterDirectObj( (CDirectObj) item );

						}

					}
				}
				catch ( Exception e )
				{

				}

			}
		}
	}
}
