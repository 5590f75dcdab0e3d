package com.garvalor.secure;

import com.garvalor.crypto.CryptoEngine;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordManager {

  private static RecordStore recordStore;
  private static RecordStore settingsStore;
  private static RecordStore trialStore;
  private static RecordEnumeration recordEnum;
  private static RecordEnumeration settingsEnum;
  private static RecordEnumeration trialEnum;

  private String storeName;
  private RecordComparator comparator;
  private FolderFilter filter;
  private int bufferSize = 50;
  private byte[] buffer = new byte[bufferSize];
  private Hashtable indexMap;
  private Hashtable settingsMap;
  private Vector names;
  private CryptoEngine crypto;
  private byte[] plainBytes; // plainText
  private byte[] cipherBytes; // cipherText
  private byte[] decodedBytes; // decodeText
  public String selectedFolder;

  public CommandHandler commandHandler;
  public SecureNotes secureNotes;
  public DisplayForm displayForm;
  public MainForm mainForm;
  

  public RecordManager()
      throws RecordStoreException, Exception {
    CommandHandler.getInstance().addBeforeAction(MainForm.openCommand, 
        new CommandHandler.InvokeAble() {
          public final void run()    
          {
            // method will be called before the action
            RecordManager.this.onFolderSelected();
          }
        }
        );

    comparator = new SimpleComparator();
    filter = new FolderFilter();

    indexMap = new Hashtable(5);
    settingsMap = new Hashtable(5);
    names = new Vector(5);

    crypto = new CryptoEngine();
  }

  /**
   * Reads the note names of the current folder into the index.
   *
   * @return the note names mapped to their record ids, or null if there
   *         are no records
   */
  public final Hashtable loadIndex()
      throws RecordStoreException, Exception {
    // rebuild the record enumeration using the current comparator
    // and filter, from its first record
    recordEnum.rebuild();
    recordEnum.reset();
    indexMap.clear();
    names.removeAllElements();

    // no enumeration to load ...
    if (recordEnum.numRecords() < 1) {
      return null;
    }

    // prepare the indexes

    /**
     * index structure:
     * record id
     * folder | noteName | data
     */
    while (recordEnum.hasNextElement()) {
      // pointer to current recordStore record, and its length
      int pos, recordLen;

      // get the next record in enumeration
      int id = recordEnum.nextRecordId();

      recordLen = recordStore.getRecordSize(id);

      // resize the buffer if necessary
      if (recordLen > bufferSize) 
      {
        buffer = new byte[recordLen];
      }
        
      recordStore.getRecord(id, buffer, 0);

      String data = new String(buffer, 0, recordLen);

      pos = data.indexOf('|');
      
      String temp = data.substring(pos + 1);

      pos = temp.indexOf('|');
      String note = temp.substring(0, pos);

      // update the record index and enumeration array
      indexMap.put(note, new Integer(id));
      names.addElement(note);
    }

    return indexMap;
  }

  public final String[] getNames() {
    if (names.isEmpty() || names.size() == 0) {
      return null;
    }

    int size = names.size();
    String[] nameArray = new String[size];
    names.copyInto(nameArray);
    return nameArray;
  }

  /**
   * Reads the data part of a note record.
   *
   * @param id       the record id
   * @param decrypt  whether the data is decrypted
   * @return         the note data
   */
  public final String readNote(int id, boolean decrypt)
      throws RecordStoreException, Exception {
    String data = null;
    int i = 0;
    int recordLen = recordStore.getRecordSize(id);

    // resize the buffer if necessary
    if (recordLen > bufferSize) {
      buffer = new byte[recordLen];
    }
      
    // read record and convert to string
    recordStore.getRecord(id, buffer, 0);

    String temp = new String(buffer, 0, recordLen);

    // find the folder
    i = temp.indexOf('|');
    i += 1;
    temp = temp.substring(i);

    // find the noteName
    i = temp.indexOf('|');
    i = i + 1;
    data = temp.substring(i);

    // decrypt data if required
    if (decrypt == true) {
      decodedBytes = crypto.decrypt(data.getBytes());
      data = new String(decodedBytes).trim();
    }

    return data;
  }

  /**
   * Adds an encrypted note to the selected folder.
   *
   * @return the new record id
   */
  public final int addNote(String noteName, String data)
      throws RecordStoreException, Exception {
    int id = 0;
    noteName = noteName.trim();

    // get the cleartext
    plainBytes = data.trim().getBytes();
    cipherBytes = crypto.encrypt(plainBytes); // the encrypted text

    String text = new String(cipherBytes);
    text = selectedFolder + "|" + noteName + "|" + text;

    cipherBytes = text.getBytes();
    
    // insert new record
    id = recordStore.addRecord(cipherBytes, 0, cipherBytes.length);

    return id;
  }

  /**
   * Overwrites a note record with the encrypted data.
   */
  public final void updateNote(int id, String noteName, String data)
      throws RecordStoreException, Exception {
    noteName = noteName.trim();

    // get the cleartext
    plainBytes = data.trim().getBytes();
    cipherBytes = crypto.encrypt(plainBytes); // the encrypted text

    String text = new String(cipherBytes);

    text = selectedFolder       + "|" + noteName   + "|" + text;
    cipherBytes = text.getBytes();
    
    // write record
    recordStore.setRecord(id, cipherBytes, 0, cipherBytes.length);
        
    // update index
    recordEnum.rebuild();
  }

  public static void deleteNote(int id)
      throws RecordStoreException {
    recordStore.deleteRecord(id);
    // update index
    recordEnum.rebuild();
  }

  public final void deleteAllRecords()
      throws RecordStoreException {

    // clear hashMap and names array (hashmap elements also cleared)
    indexMap.clear();
    names.removeAllElements();
    recordEnum.rebuild();
    recordEnum.reset();

    // no records to delete ...
    if (recordEnum.numRecords() < 1) {
      return;
    }

    int id = recordEnum.nextRecordId();
    recordStore.deleteRecord(id);

    while (recordEnum.hasNextElement()) {
      id = recordEnum.nextRecordId();

      recordStore.deleteRecord(id);
    }

    // keep deleting until the enumeration throws
    boolean finished = false;

    while (!finished) {
      try {
        id = recordEnum.nextRecordId();

        recordStore.deleteRecord(id);
      }
      catch (Exception e) {
        finished = true;
      }
    }
  }

  /**
   * Uses the folder selected in the main form as the current folder.
   */
  public final void onFolderSelected() {
    int i = mainForm.getSelectedIndex();
        
    selectedFolder = mainForm.getString(i);
        
    // update the filter value
    filter.folderName = selectedFolder;
        
    // set the displayForm's title
    displayForm.setTitle(selectedFolder);
  }

  public final void openStore(String storeName)
      throws RecordStoreException {
    this.storeName = storeName;

    recordStore = RecordStore.openRecordStore(this.storeName, true);

    recordStore.setMode(RecordStore.AUTHMODE_PRIVATE, false);

    recordEnum = recordStore.enumerateRecords(filter, comparator, false);
  }

  public static void deleteStore(String storeName)
      throws RecordStoreException {
    RecordStore.deleteRecordStore(storeName);
  }

  public static void closeStore() {

    // close the record enumeration
    try {
      if (recordEnum != null) {
        recordEnum.destroy();
      }
      if (recordStore != null) {
        recordStore.closeRecordStore();
      }
    }
    catch (Exception e) {
    }
  }

  public static void openSettingsStore(String settingsStoreStr,
      boolean createIfAbsent)
      throws RecordStoreException {
    settingsStore = RecordStore.openRecordStore(settingsStoreStr, 
        createIfAbsent);

    settingsStore.setMode(RecordStore.AUTHMODE_PRIVATE, false);
        
    // load the settings
    settingsEnum = settingsStore.enumerateRecords(null, null, false);
  }

  public static void openTrialStore(String trialStoreStr, boolean createIfAbsent)
      throws RecordStoreException {

    trialStore = RecordStore.openRecordStore(trialStoreStr, createIfAbsent);

    trialStore.setMode(RecordStore.AUTHMODE_PRIVATE, false);

    // enumerate the records
    trialEnum = trialStore.enumerateRecords(null, null, false);
  }

  /**
   * @return the number of records in the trial store
   */
  public final int getTrialUsed() throws RecordStoreException {
    RecordManager.openTrialStore("trial", false);
    int usedTrials = trialStore.getNumRecords();
    RecordManager.closeTrialStore();
    return usedTrials;
  }

  /**
   * Stores a trial registration.
   *
   * @return the number of trials left
   */
  public final int registerTrial(String imei, String code)
      throws RecordStoreException {

    RecordManager.openTrialStore("trial", true);
    int trialsLeft;
    try {
      addRegistration(imei, code);
      int trialsused = trialStore.getNumRecords();
      trialsLeft = 5 - trialsused;
    }
    catch (Exception e) {
      throw new RecordStoreException(e.getMessage());
    }
    RecordManager.closeTrialStore();
    return trialsLeft;
  }

  public final int addRegistration(String imei, String code)
      throws RecordStoreException, Exception {
    int id = 0;
    imei = imei.trim();

    // get the cleartext
    plainBytes = code.trim().getBytes();
    cipherBytes = crypto.encrypt(plainBytes); // the encrypted text

    String text = new String(cipherBytes);
    text = imei + "|" + text;

    cipherBytes = text.getBytes();
        
    // insert new record
    id = trialStore.addRecord(cipherBytes, 0, cipherBytes.length);
    return id;
  }

  public static void closeTrialStore() {
    try {
      if (trialEnum != null) {
        trialEnum.destroy();
      }
      if (trialStore != null) {
        trialStore.closeRecordStore();
      }
    }
    catch (Exception e) {
    }
  }

  public static void closeSettingsStore() {
              
    try {
      if (settingsEnum != null) {
        settingsEnum.destroy();
      }
      if (settingsStore != null) {
        settingsStore.closeRecordStore();
      }
    }
    catch (Exception e) {
    }
  }

  /**
   * Decrypts the records of the settings store into the settings map.
   *
   * @return the settings map, or null if there are no records
   */
  public final Hashtable loadSettings()
      throws RecordStoreException, Exception {
    settingsEnum.rebuild();

    // no enumeration to load ...
    if (settingsEnum.numRecords() < 1) {
      return null;
    }
        
    // load the settings

    while (settingsEnum.hasNextElement()) {
      // pointer to current recordStore record, and its length
      int pos, recordLen;

      // get the next record in enumeration
      int id = settingsEnum.nextRecordId();

      recordLen = settingsStore.getRecordSize(id);

      // resize the buffer if necessary
      if (recordLen > bufferSize) {
        buffer = new byte[recordLen];
      }

      // get the encrypted setting data 
      byte[] data = new byte[recordLen];
            
      settingsStore.getRecord(id, data, 0);
      String temp = new String(data, 0, recordLen);

      // decrypt the setting
      decodedBytes = crypto.decrypt(temp.getBytes());

      // convert the bytes to a String
      temp = new String(decodedBytes); 

      pos = temp.indexOf('|');
            
      String key = temp.substring(0, pos);
      String value = temp.substring(pos + 1);
            
      settingsMap.put(key, value);
    }

    return settingsMap;
  }

  public final void putSetting(String key, String value) {
    settingsMap.put(key, value);
  }

  public final String getSetting(String key) {
    return (String) settingsMap.get(key);
  }

  /**
   * Replaces the records of the settings store with the encrypted settings.
   */
  public final void saveSettings()
      throws RecordStoreException, Exception {
    // if settings store already exist, delete all records

    clearSettings();

    Enumeration keys = settingsMap.keys();
    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      String encodedValue = (String) settingsMap.get(key);
            
      String text = key + "|" + encodedValue;

      // get the cleartext
      plainBytes = text.getBytes();
      cipherBytes = crypto.encrypt(plainBytes); // the encrypted text

      // store the record
      settingsStore.addRecord(cipherBytes, 0, cipherBytes.length);
    }
  }

  public static void clearSettings()
      throws RecordStoreException {
    int id;
    boolean finished = false;

    // delete records until the enumeration throws
    while (!finished) {
      try {
        id = settingsEnum.nextRecordId();

        settingsStore.deleteRecord(id);
      }
      catch (Exception e) {
        finished = true;
      }            
    }
  }
    
  public final void bindServices()    //to bind this class to recourses
  {
    commandHandler = CommandHandler.getInstance();
    secureNotes = (SecureNotes)commandHandler.midlet;
    displayForm = secureNotes.displayForm;
    mainForm = secureNotes.mainForm;
  }
}
