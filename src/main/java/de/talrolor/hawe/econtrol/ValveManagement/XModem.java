package de.talrolor.hawe.econtrol.ValveManagement;

import android.os.Handler;
import android.util.Log;

import de.talrolor.hawe.econtrol.Utils;
import de.talrolor.hawe.econtrol.ValveManagement.Valves.BleValve;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joou.UByte;
import org.joou.UShort;

public class XModem implements BleValve.DataCallback
{
	private static final String LOG_TAG = "XModem";
	private static final String CHAR_ENCODING = "US-ASCII";
	public enum BinaryMode
	{
		NONE, RX, TX, TERMINAL, FWUPDATE
	}

	// BinaryMode RX is used to read the parameter file from the valve
	// BinaryMode TX is used to write a parameter file to the valve
	private BinaryMode mMode = BinaryMode.NONE;
	private BleValve mBleValve;

	public interface XModemCallback
	{
		void didFail();
		void updateProgress(float progress);
		void didReadParameterFile(List<UByte> buffer);
		void didWriteParameterFile();
	}
	private XModemCallback mXModemCallback;
	public XModemCallback getXModemCallback()
	{
		return mXModemCallback;
	}
	public void setXModemCallback(XModemCallback xModemCallback)
	{
		this.mXModemCallback = xModemCallback;
	}
	private boolean m_isFW = false;
	private boolean mEotAck = false;
	private List<UByte> mInputBuffer = new ArrayList<>();

	// Size of frame that is to be expected, without message type.
	private int mExpectedLength = -1;

	// Vector of bytes that hold the complete paramter file
	private List<UByte> mParameterBuffer = new ArrayList<>();

	private byte[] mParameterBuffer_arr = new byte[100000];

	private byte[] mdat_arr = new byte[128];
	private int mFrameCount = 0;

	private boolean mTimeoutFlag = true;
	private Timer mTimeoutTimer = new Timer();
	
	// Time of last message
	private Date mSentDate;
	// Measure-value of bluetooth latency
	private float mResponseTime;

	public XModem(BleValve bleValve)
	{
		mBleValve = bleValve;
	}


	//delegate for BleValve methods
	@Override
	public void bleValveIsReady(BleValve valve)
	{
	}

	@Override
	public void bleValveDidReceiveData(BleValve valve, UByte[] data)
	{
		for(UByte dat : data)
			handleByte(dat);
	}

	private int calcCRC(List<UByte> data)
	{
		int crc = 0;
	
		for (UByte dat : data)
		{
			int data_cast = dat.intValue();
			crc ^= (data_cast << 8);
		   for (byte i = 8; i!= 0; i--){
				if ((crc & 0x8000) != 0){
					crc = (crc << 1) ^ 0x1021;
				} else {
					crc = crc << 1;
				}
			}
		}
		return crc;
	}
	
	private int calcCRC_arr(byte[] data)
	{
		int crc = 0;
		int dat;
		for (int k = 0; k < 128; k++)
		{
			dat = data[k] & 0xFF;
			crc ^= (dat << 8);
		   for (byte i = 8; i!= 0; i--){
				if ((crc & 0x8000) != 0){
					crc = (crc << 1) ^ 0x1021;
				} else {
					crc = crc << 1;
				}
			}
		}
	
		return crc;
	}

	private byte[] serializeFrame_arr(List<UByte> data, UShort frameNumber)
	{
		for (int i = 0; i < 128; i++) 
			mdat_arr[i] = mParameterBuffer_arr[frameNumber.shortValue()*128 + i];
		
		int crc = calcCRC_arr(mdat_arr);

		// XModem frame numbers start at 1 and wrap at 255
		UShort mxNummer = UShort.valueOf((frameNumber.intValue()+1) & 0xFF);		
		
		byte[] output = new byte[133];
		
		output[0] =  UByte.valueOf(0x01).byteValue();
		output[1] =  mxNummer.byteValue();
		output[2] =  (byte) (255-output[1]);

		for (int i = 0; i < 128; i++) 
			output[i+3] = mdat_arr[i];

		output[131] = (byte)((crc >> 8) & 0xFF);
		output[132] = (byte)(crc & 0xFF);
				
		return output;
	}

	// Function to parse a complete message
	// The list is [SOH, framenum, 255-framenum, message..., crc]
	private void parseMessage(List<UByte> message)
	{
		int frameNum = message.get(1).intValue();
		int frameNumInv = message.get(2).intValue();
		boolean frameNumCorrect = (frameNum+frameNumInv == 255);

		if (!frameNumCorrect)
		{
			mBleValve.writeData(new UByte[]{UByte.valueOf(21)});
		}
		else if (frameNum == (mFrameCount & 0xFF) && mFrameCount > 0)
		{
			// The sender repeats a frame whose ACK was lost: ACK it again, store it once
			mBleValve.writeData(new UByte[]{UByte.valueOf(6)});
		}
		else
		{
			List<UByte> frameMessage = message.subList(3, message.size());

			int crc = calcCRC(frameMessage);
			boolean crcOk = crc == 0;
			Log.d("XModem", "RX Frame " + mFrameCount + ": " + (crcOk ? "CRC OK" : "CRC Wrong"));

			if (crcOk==true)
			{
				// We have validated the message, store it
				mFrameCount += 1;

				// Append the parameter bytes from the frame.
				for (UByte frameByte : frameMessage.subList(0, 128))
				{
					mParameterBuffer.add(frameByte);
				}

				// Update the callback
				if (mXModemCallback != null)
					mXModemCallback.updateProgress((float) mFrameCount / 33);

				// Send ACK
				mBleValve.writeData(new UByte[]{UByte.valueOf(6)});
			}
			else
			{
				mBleValve.writeData(new UByte[]{UByte.valueOf(21)});
			}
		}
	}

	private void handleByte(UByte uByte)
	{
		if (mMode==BinaryMode.RX && mExpectedLength == -1 && uByte.intValue() == 1)
		{
			// We are in binary mode and we have found the start of a new line
			// Store the data as usual
			mExpectedLength = 128+4;
			mInputBuffer.clear();
			mInputBuffer.add(UByte.valueOf(0x01));
		}
		else if (mMode==BinaryMode.RX && mExpectedLength == -1 && uByte.intValue() == 4)
		{
			// We are in binary mode and we have found the end of a transmission
			// Data is handled elsewhere (on didreadparameter)
			Log.d("XModem", "EOT");
			mBleValve.writeData(new UByte[]{UByte.valueOf(6)});
			Log.d("XModem",mParameterBuffer.toString());
			Log.d("XModem","Total length: "+mParameterBuffer.size()+"B");

			mMode = BinaryMode.NONE;
			mTimeoutFlag = false;

			if (mXModemCallback != null)
				mXModemCallback.didReadParameterFile(mParameterBuffer);

			// Detach me as the delegate for BleValve
			mBleValve.unregisterDataCallback(XModem.this);

		}
		else if (mMode==BinaryMode.RX && mExpectedLength > 0)
		{
			// We are in binary mode and found some data
			mInputBuffer.add(uByte);
			mExpectedLength--;
			if (mExpectedLength==0)
			{
				mExpectedLength = -1;
				parseMessage(mInputBuffer);
				mTimeoutFlag = false;
				timeoutKick();
			}
		}
		else if (mMode==BinaryMode.TX && uByte.intValue() == 67)
		{
			// We are in binary mode and received a request to send data
			// i.e. the valve is ready to receive data
			if (mParameterBuffer.size() > 0)
			{
				List<UByte> frameData = mParameterBuffer.subList(0, 128);
				byte[] data = serializeFrame_arr(frameData, UShort.valueOf(mFrameCount));
				mBleValve.writeData_byte(data);
				Log.d("XModem", "C, TX Frame: " + mFrameCount);
				mEotAck = false;
				mTimeoutFlag = false;
				timeoutKick();
			}
		}
		else if (mMode==BinaryMode.TX && uByte.intValue() == 6)
		{
			if (mXModemCallback != null)
			{
				if (!m_isFW)
					{mXModemCallback.updateProgress((float) mFrameCount / 33);}	// = 33 for parameter updates
				else
					{mXModemCallback.updateProgress((float) mFrameCount / 450);}	// 450 for firmware updates
			}

			if (mEotAck)
			{
				// We have already sent a EOT and this is the corresponding ACK
				mMode = BinaryMode.NONE;
				mTimeoutFlag = false;
				if (mXModemCallback != null)
					mXModemCallback.didWriteParameterFile();
			}
			else if (mParameterBuffer.size() > 128)
			{
				// We are in binary mode
				// The buffer still has content left
				// Send the next frame
				mParameterBuffer = mParameterBuffer.subList(128, mParameterBuffer.size());
				mFrameCount += 1;

				// Pad the last frame with 0xFF
				if (mParameterBuffer.size() < 128)
				{
					mParameterBuffer.addAll(Collections.nCopies(128 - mParameterBuffer.size(), UByte.valueOf(0xFF)));
					Log.d("XModem", "Last Frame: " + mFrameCount);
				}
	
				byte[] data = serializeFrame_arr(mParameterBuffer.subList(0, 128), UShort.valueOf(mFrameCount));
				mBleValve.writeData_byte(data);
				Log.d("XModem", "ACK, TX Frame: " + mFrameCount);

				mTimeoutFlag = false;
				timeoutKick();
			}
			else
			{
				mBleValve.writeData(new UByte[]{UByte.valueOf(4)});
				Log.d("XModem", "ACK, EOT");
				mEotAck = true;
				mTimeoutFlag = false;
			}
		}
		else if (mMode==BinaryMode.TX && uByte.intValue() == 21)
		{
			// We are in binary mode
			// Resend the current frame
			if (mParameterBuffer.size() > 0)
			{
				if (mParameterBuffer.size() < 128) {
					// Pad the frame with 0xFF
					mParameterBuffer.addAll(Collections.nCopies(128 - mParameterBuffer.size(), UByte.valueOf(0xFF)));
				}

				byte[] data = serializeFrame_arr(mParameterBuffer.subList(0, 128), UShort.valueOf(mFrameCount));
				mBleValve.writeData_byte(data);
				Log.d("XModem", "NACK, TX Frame: " + mFrameCount);

				mTimeoutFlag = false;
				timeoutKick();
			}
		}
		else if (this.mMode==BinaryMode.TERMINAL) {
			this.mMode = BinaryMode.FWUPDATE;
			Log.d("XModem", "Terminal "+new String(new byte[] {(byte)uByte.intValue()}));
		} 
		else if (this.mMode==BinaryMode.FWUPDATE) {
			Log.d("XModem", "FWUpdate "+new String(new byte[] {(byte)uByte.intValue()}));
		} 
		else if (this.mMode==BinaryMode.TX) {//when writing parameter with XModem
			Log.d("XModem", "TXmod "+new String(new byte[] {(byte)uByte.intValue()}));
		} 
		else
		{
			Log.d("XModem", "nomod "+new String(new byte[] {(byte)uByte.intValue()}));
		}
	}
		
	public void loadParameters()
	{
		Log.d("XModem", "read parameters");
		/*
		* Start reading parameters from valve
		*/
	
		// Set the binary mode
		mMode = BinaryMode.RX;
	
		// Empty the parameter buffer and any partial frame of an earlier read
		mParameterBuffer = new ArrayList<>();
		mFrameCount = 0;
		mExpectedLength = -1;
		mInputBuffer.clear();
	
		// Register ourself as a BleValve callback
		mBleValve.registerDataCallback(this);
	
		// Send the "CC" characters
		String cc_msg = "CC";
		UByte[] cc_ubytes = Utils.transformToUByteArray(cc_msg.getBytes(Charset.forName(CHAR_ENCODING)));
		mBleValve.writeData(cc_ubytes);
		timeoutKick();
	}

	public void writeParameters(List<UByte> data)
	{
		Log.d("XModem", "write parameters");
		/*
		* Start writing parameters to the valve
		*/

		// Set the binary mode
		mMode = BinaryMode.TX;

		// Copy the given data to parameterBuffer
		mParameterBuffer = data;
		
		for (int j = 0; j < data.size(); j++)
		{
			mParameterBuffer_arr[j] = data.get(j).byteValue();
		}
		// The last frame is padded with 0xFF, not with an earlier transfer's bytes
		Arrays.fill(mParameterBuffer_arr, data.size(), mParameterBuffer_arr.length, (byte) 0xFF);
		m_isFW = false;
		
		mFrameCount = 0;

		// Register ourself as a BleValve callback
		mBleValve.registerDataCallback(this);

		// Send the "666" characters
		String char666 = "666";
		UByte[] charbytes = Utils.transformToUByteArray(char666.getBytes(Charset.forName(CHAR_ENCODING)));
		mBleValve.writeData(charbytes);
		timeoutKick();
	}

	private void timeout()
	{
		if (mTimeoutFlag)
		{
			if (mXModemCallback != null)
			{
				mXModemCallback.didFail();
				//Detach me as the delegate for BleValve
				mBleValve.unregisterDataCallback(this);
			}
		}
	}

	/**
	 * This function is called during a normal transmission to fire of a 
	 * timer. When the timer fires the function timeout is called, however 
	 * if the timer has been re-initialised using timeoutKick, that timeout 
	 * call will not occur. This is used to check that the transmission flows
	 * without errors...
	 */
	private void timeoutKick()
	{
		mTimeoutFlag = true;

		if (mTimeoutTimer != null)
			mTimeoutTimer.cancel();

		// During the timeoutPeriod messages must be received from the slave. If not
		// the bluetooth link is considered to be broken and the XModem instance 
		// fails the action and sends a didFail call to the delegated interface
		double timeoutPeriod = 5;

		mTimeoutTimer = new Timer();
		
		mTimeoutTimer.schedule( new TimerTask()
		{
			@Override
			public void run()
			{
				timeout();
			}
		}, (long)(timeoutPeriod*1000) );
	}

	private void transmitFirmware()
	{
		m_isFW = true;
		if(mSentDate != null) {
			mResponseTime = (new Date()).getTime() - mSentDate.getTime();
		}

		mSentDate = new Date();
		Log.d("FirmwareTransmit", "Response Time transm Firmw. 545  "+String.valueOf(mResponseTime));

		Log.d("FirmwareTransmit", "Now writing 666.");
		String char666 = "666";
		UByte[] charbytes = Utils.transformToUByteArray(char666.getBytes(Charset.forName(CHAR_ENCODING)));
		mBleValve.writeData(charbytes);
		mMode = BinaryMode.TX;
		
		// Copy the parameter buffer to parameterBuffer_arr
		for (int j = 0; j < mParameterBuffer.size(); j++)
		{
			mParameterBuffer_arr[j] = mParameterBuffer.get(j).byteValue();
		}
		Arrays.fill(mParameterBuffer_arr, mParameterBuffer.size(), mParameterBuffer_arr.length, (byte) 0xFF);
	}

	private void transmitByte()
	{
		Handler transmitFirmwareHandler = new Handler();
		timeoutKick();
		mMode = BinaryMode.TERMINAL;
		
		if(mSentDate != null)
		{
			mResponseTime = (new Date()).getTime() - mSentDate.getTime();
		}

		mSentDate = new Date();

		Log.d("FirmwareTransmit", "Response Time since strg.r "+String.valueOf(mResponseTime));

		Log.d("FirmwareTransmit", "bootloader first step, send 545 then wait 140ms");
		UByte lvalue0 = UByte.valueOf(0x12);
		UByte lvalue3 = UByte.valueOf(0x22);
		UByte lvalue2 = UByte.valueOf(0x23);

		UByte[] bytes = {lvalue0,lvalue3, lvalue2};


		mBleValve.writeData(bytes);
		transmitFirmwareHandler.postDelayed(new Runnable() 
		{
			@Override
			public void run()
			{
				transmitFirmware();
			}
		}, 180);
	}

	public void uploadFirmware(List<UByte> data)
	{
		// Copy the given data to parameterBuffer
		mParameterBuffer = data;
		mFrameCount = 0;

		// Register ourself as a BleValve callback
		mBleValve.registerDataCallback(this);

		Log.d("FirmwareTransmit", "upload firmware, send reset command");
		mMode = BinaryMode.TERMINAL;

		UByte[] bytes = {UByte.valueOf(0x31),UByte.valueOf(0x31), UByte.valueOf(0x31), UByte.valueOf(0x12)};
		mBleValve.writeData(bytes);

		UByte[] bytes2 = {UByte.valueOf(0x12)};
		mBleValve.writeData_next(bytes2);

		mSentDate = new Date();


		Handler uploadFirmwareHandler = new Handler();
		uploadFirmwareHandler.postDelayed(new Runnable() 
		{
			@Override
			public void run()
			{
				transmitByte();
			}
		}, 180);

	}
}
