/*
 * Turns an identification read by a reader into a stored clocking. doValidation routes by
 * identification kind to one of four validators, which match employees against the shared
 * Initializations lists, build column/value parameters and write them through DBOperations to the
 * Clockings or ProductionClockings tables. Each returns ContentValues with a "result" code, plus
 * "nome" for employee matches; validateEmployee also returns "lastid" from its insert. The
 * instance is a lazily created singleton bound to the first Context passed in.
 */
package pt.torvelio.timeclockingspro.classes;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class Validations {

	private Context mContext;
	private DBOperations dbo;

	private static Validations mInstance = null;
	
	Validations(Context context) {
		
		mContext = context;
		dbo = DBOperations.getInstance(context);
	}

	/**
	 * A Context passed on later calls is ignored once the instance exists.
	 */
	public static Validations getInstance(Context context) {

		if (mInstance == null) {
			
			mInstance = new Validations(context);
		}

		return mInstance;
	}

	/**
	 * Kinds 2 to 6 share the production validator; a kind outside 0 to 7 matches no case and
	 * returns empty ContentValues with no "result" key.
	 */
	public ContentValues doValidation(int nLastId, int nIdentificationType, String szID, String szData, String szTime, int nPunchType, int nReaderType, Location location) {

		ContentValues cvResult = new ContentValues();
		
		switch (nIdentificationType) {
			
			// Employee
			case 0: {

				cvResult = validateEmployee(szID, szData, szTime, nPunchType, nReaderType, location);
				break;
			}
			
			// Incidents
			case 1: {

				cvResult = validateIncident(nLastId, szID, szData, szTime, nPunchType, nReaderType, location);
				break;
			}

			// Clients
			case 2:

			// Projects
			case 3:
				
			// Works
			case 4:

			// Activities
			case 5:

			// Tasks
			case 6: {

				cvResult = validateProduction(szID, szData, szTime, nPunchType, nReaderType, location);
				break;
			}

			// Employee production
			case 7: {

				cvResult = validateEmployeeProduction(szID, szData, szTime, nPunchType, nReaderType, location);
				break;
			}
		}
		
		return cvResult;
	}

	/**
	 * Picks each employee's identifier by reader: employee number for NFC and USB card, keyboard
	 * code for keyboard. The first employee whose identifier equals szID and whose id is in the
	 * terminal's employee list gets a Clockings row. CLOCKING_FAILED is written on each miss and
	 * overwritten on a match, so the result is failed when nothing matches or the list is empty.
	 */
	public ContentValues validateEmployee(String szID, String szData, String szTime, int nPunchType, int nReaderType, Location location) {
		
		ContentValues cvResult = new ContentValues();
		ArrayList<Employee> alEmployees = Initializations.getInstance(mContext).getAlEmployees();
		
		if (alEmployees.size() > 0) {

			for (int i=0; i<alEmployees.size(); i++) {
				
				// Stays empty for any other reader type, so then it matches only an empty szID.
				String szIdentificador = "";
				
				// Identifier
				switch (nReaderType) {
					
					// NFC
					case Constants.READER_NFC:
						
					// Card reader
					case Constants.READER_USB: {

						szIdentificador = alEmployees.get(i).getNumber();
						break;
					}
					// Keyboard
					case Constants.READER_KEYBOARD: {

						szIdentificador = alEmployees.get(i).getKeyboard();
						break;
					}
				}
				
				if (szIdentificador.equals(szID) && Initializations.getInstance(mContext).getAlEmployeesTerminals().contains(alEmployees.get(i).getId())) {

					ArrayList<DBParameters> alParams = new ArrayList<DBParameters>();
					alParams.add(new DBParameters("IDEmployee", String.valueOf(alEmployees.get(i).getId())));
					alParams.add(new DBParameters("Date", szData));
					alParams.add(new DBParameters("Hour", szTime));
					// Reader is stored as 0; the reading source goes in ReaderType.
					alParams.add(new DBParameters("Reader", String.valueOf(0)));
					alParams.add(new DBParameters("ReaderType", String.valueOf(nReaderType)));
					// Terminal id from Utils.getUniqueID with app id "1", so it ends in that
					// character.
					alParams.add(new DBParameters("TerminalSerialNumber", Utils.getUniqueID(mContext, "1")));
					alParams.add(new DBParameters("PunchType", String.valueOf(nPunchType)));
					alParams.add(new DBParameters("Collected", "0"));
					
					// Coordinates are added only when the restrictions enable recording location
					// and a fix exists.
					if (isCollectLocationEnabled() == true && location != null) {
	
						alParams.add(new DBParameters("Latitude", String.valueOf(location.getLatitude())));
						alParams.add(new DBParameters("Longitude", String.valueOf(location.getLongitude())));
					}
					
					// lastid holds what dbo.add returns for the new row; the result is OK whatever
					// that value is.
					cvResult.put("lastid", dbo.add(alParams, "Clockings"));
					cvResult.put("result", Constants.CLOCKING_OK);
					cvResult.put("nome", alEmployees.get(i).getName());

					break;

				} else {

					cvResult.put("result", Constants.CLOCKING_FAILED);
				}
			}
		} else {

			cvResult.put("result", Constants.CLOCKING_FAILED);
		}
		
		return cvResult;
	}

	/**
	 * No employee lookup here: szID is stored as the Incident value, and only punch type
	 * CLOCKING_INCIDENT is accepted. A positive nLastId updates ReaderType and Incident on that
	 * Clockings row, matched by IDClocking; otherwise a full new row is inserted with no employee
	 * id. Either way the result is OK, since neither the update nor the add result is checked.
	 */
	public ContentValues validateIncident(int nLastId, String szID, String szData, String szTime, int nPunchType, int nReaderType, Location location) {

		ContentValues cvResult = new ContentValues();

		// Verify incident allowed
		if (nPunchType == Constants.CLOCKING_INCIDENT) {

			ArrayList<DBParameters> alParams = new ArrayList<DBParameters>();

			// Update clocking
			if (nLastId > 0) {

				alParams.add(new DBParameters("ReaderType", String.valueOf(nReaderType)));
				alParams.add(new DBParameters("Incident", szID));
				dbo.update(nLastId, alParams, "Clockings", "IDClocking");
			}
			// Create new clocking
			else {

				alParams.add(new DBParameters("Date", szData));
				alParams.add(new DBParameters("Hour", szTime));
				alParams.add(new DBParameters("Reader", String.valueOf(0)));
				alParams.add(new DBParameters("ReaderType", String.valueOf(nReaderType)));
				alParams.add(new DBParameters("TerminalSerialNumber", Utils.getUniqueID(mContext, "1")));
				alParams.add(new DBParameters("PunchType", String.valueOf(nPunchType)));
				alParams.add(new DBParameters("Collected", "0"));
				alParams.add(new DBParameters("Incident", szID));
				
				if (isCollectLocationEnabled() == true && location != null) {
	
					alParams.add(new DBParameters("Latitude", String.valueOf(location.getLatitude())));
					alParams.add(new DBParameters("Longitude", String.valueOf(location.getLongitude())));
				}
	
				dbo.add(alParams, "Clockings");
			}
			
			cvResult.put("result", Constants.CLOCKING_OK);
		} else {
			
			cvResult.put("result", Constants.CLOCKING_FAILED);
		}

		return cvResult;
	}

	/**
	 * Same employee match as validateEmployee, but the row goes to ProductionClockings with the
	 * employee id as IDEntity, and the insert's boolean decides the result; a failed insert ends
	 * the loop with CLOCKING_FAILED.
	 */
	public ContentValues validateEmployeeProduction(String szID, String szData, String szTime, int nPunchType, int nReaderType, Location location) {
		
		ContentValues cvResult = new ContentValues();
		ArrayList<Employee> alEmployees = Initializations.getInstance(mContext).getAlEmployees();
		
		if (alEmployees.size() > 0) {

			for (int i=0; i<alEmployees.size(); i++) {
				
				String szIdentificador = "";
				
				// Identifier
				switch (nReaderType) {
					
					// NFC
					case Constants.READER_NFC:
						
					// Card reader
					case Constants.READER_USB: {

						szIdentificador = alEmployees.get(i).getNumber();
						break;
					}
					// Keyboard
					case Constants.READER_KEYBOARD: {

						szIdentificador = alEmployees.get(i).getKeyboard();
						break;
					}
				}
				
				if (szIdentificador.equals(szID) && Initializations.getInstance(mContext).getAlEmployeesTerminals().contains(alEmployees.get(i).getId())) {

					ArrayList<DBParameters> alParams = new ArrayList<DBParameters>();

					alParams.add(new DBParameters("IDEntity", String.valueOf(alEmployees.get(i).getId())));
					alParams.add(new DBParameters("Date", szData));
					alParams.add(new DBParameters("Hour", szTime));
					alParams.add(new DBParameters("Reader", String.valueOf(0)));
					alParams.add(new DBParameters("ReaderType", String.valueOf(nReaderType)));
					alParams.add(new DBParameters("TerminalSerialNumber", Utils.getUniqueID(mContext, "1")));
					alParams.add(new DBParameters("PunchType", String.valueOf(nPunchType)));
					alParams.add(new DBParameters("Collected", "0"));
						
					if (isCollectLocationEnabled() == true && location != null) {
	
						alParams.add(new DBParameters("Latitude", String.valueOf(location.getLatitude())));
						alParams.add(new DBParameters("Longitude", String.valueOf(location.getLongitude())));
					}
	
					if (dbo.insert(alParams, "ProductionClockings")) {
	
						cvResult.put("result", Constants.CLOCKING_OK);
						cvResult.put("nome", alEmployees.get(i).getName());
	
						break;
	
					} else {
	
						cvResult.put("result", Constants.CLOCKING_FAILED);
						break;
					}
	
				} else {
	
					cvResult.put("result", Constants.CLOCKING_FAILED);
				}
			}
		} else {
			
			cvResult.put("result", Constants.CLOCKING_FAILED);
		}
		
		return cvResult;
	}

	/**
	 * No lookup: szID is stored directly as IDEntity, and the result follows the insert's boolean.
	 */
	public ContentValues validateProduction(String szID, String szData, String szTime, int nPunchType, int nReaderType, Location location) {

		ContentValues cvResult = new ContentValues();

		ArrayList<DBParameters> alParams = new ArrayList<DBParameters>();
		alParams.add(new DBParameters("IDEntity", szID));
		alParams.add(new DBParameters("Date", szData));
		alParams.add(new DBParameters("Hour", szTime));
		alParams.add(new DBParameters("Reader", String.valueOf(0)));
		alParams.add(new DBParameters("ReaderType", String.valueOf(nReaderType)));
		alParams.add(new DBParameters("TerminalSerialNumber", Utils.getUniqueID(mContext, "1")));
		alParams.add(new DBParameters("PunchType", String.valueOf(nPunchType)));
		alParams.add(new DBParameters("Collected", "0"));
		
		if (isCollectLocationEnabled() == true && location != null) {

			alParams.add(new DBParameters("Latitude", String.valueOf(location.getLatitude())));
			alParams.add(new DBParameters("Longitude", String.valueOf(location.getLongitude())));
		}

		if (dbo.insert(alParams, "ProductionClockings")) {

			cvResult.put("result", Constants.CLOCKING_OK);
		} else {

			cvResult.put("result", Constants.CLOCKING_FAILED);
		}

		return cvResult;
	}
	
	/**
	 * Read from the Restrictions held by Initializations on each call rather than cached here.
	 */
	private boolean isCollectLocationEnabled() {

		return Initializations.getInstance(mContext).getRestrictions().isRecLocation();
	}
}
