package com.telvitia.zcpaymentapi;

import com.telvitia.zcpaymentapi.commIO.ICommIO;

/**
 * Plain holder of connection settings for a device.
 */
public class Device {

	/** The IP address. */
	public String IPAddress; 
	
	/** The BT address. */
	public String BTAddress; 
	
	/** The port. */
	public int Port; 
	
	/** The BT pin. */
	public String BTPin;
	
	/** The baud rate. */
	public int BaudRate;

	/** The data bits. */
	public int DataBits;

	/** The parity. */
	public ICommIO.EParity Parity;

	/** The stop bits. */
	public int StopBits;

	/** The comm type. */
	public ICommIO.ECommType CommType;
	
	/**
	 * Instantiates a new device.
	 */
	public Device() {
		// Strings start empty and numbers start at zero, so no field is null. Parity starts as
		// None and CommType as NONE.
		IPAddress = "";
		BTAddress = "";
		Port = 0;
		BTPin = "";
		BaudRate = 0;
		DataBits = 0;
		Parity = ICommIO.EParity.None;
		StopBits = 0;
		CommType = ICommIO.ECommType.NONE;
	}
	
}
