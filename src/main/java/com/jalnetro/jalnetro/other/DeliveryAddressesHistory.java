/*
 * Keeps three histories of delivery input (addresses, phones, postcodes), each newest-first, free
 * of duplicates and capped at ten entries, and persists them by Java serialization to the
 * app-private file "hist". loadFromFile returns the saved object, or a new empty one on any
 * failure, and saveToFile overwrites the file. The three lists are updated independently, so their
 * positions need not line up: adding (A, P1, X) then (B, P1, Y) gives addresses [B, A], phones
 * [P1] and postcodes [Y, X].
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeliveryAddressesHistory implements Serializable {

	private static final String TAG 	= "DeliveryAddressesHistory";
	private static final String FILE_NAME = "hist";
	private static final int MAX_HISTORY_SIZE = 10;
	
	private List<String> mAddresses 	= new ArrayList<String>();
	private List<String> mPhones 		= new ArrayList<String>();
	private List<String> mPostcodes 	= new ArrayList<String>();
	
	/**
	 * The getters return the stored lists themselves, so a caller's changes alter the history that
	 * saveToFile writes.
	 */
	public List<String> getAddresses() {
		return mAddresses;
	}

	public List<String> getPhones() {
		return mPhones;
	}

	public List<String> getPostcodes() {
		return mPostcodes;
	}

	public void addToHistory(String address, String phone, String postCode) {
		addToHistory(mAddresses, address);
		addToHistory(mPhones, phone);
		addToHistory(mPostcodes, postCode);
	}
		
	/**
	 * Removes every existing copy of the value first, so it ends up once, at index 0: [a, b, a]
	 * plus a gives [a, b].
	 */
	private void addToHistory(List<String> list, String value ) {
		while (list.remove(value));	// prevent duplicate values
		list.add(0, value);			// insert new value to first position
		// Only the oldest entries are dropped; adding to a full ten-entry list removes the last
		// one.
		while (!list.isEmpty() && list.size() > MAX_HISTORY_SIZE) {
			// keep history limited by MAX_HISTORY_SIZE
			list.remove(list.size() - 1);
		}
	}
	
	public static DeliveryAddressesHistory loadFromFile(Context context) {
		DeliveryAddressesHistory history = null;
		ObjectInputStream input = null;
		try {
		    input = new ObjectInputStream(context.openFileInput(FILE_NAME));
		    // A file holding another type throws ClassCastException, which the catch treats like a
		    // missing file.
		    history = (DeliveryAddressesHistory)input.readObject();
		    return history;
		} catch(Exception e){
			IWLogs.w(TAG, "Could not load delivery history: " + e.getMessage());
		} finally{
		    if (input != null) {
		        try {
		        	input.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		}
		// delivery history was not loaded, create new one
		history = new DeliveryAddressesHistory();
		return history;
	}
	
	public void saveToFile(Context context) {
		ObjectOutputStream output = null;
		try {
		    // MODE_PRIVATE replaces any earlier file; failures are only printed, so the caller
		    // cannot tell whether saving worked.
		    output = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
		    output.writeObject(this);
		}
		catch(Exception e){
		    e.printStackTrace();
		}
		finally {
		    if (output != null) {
		        try {
		            output.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
		    }
		}
	}
}
