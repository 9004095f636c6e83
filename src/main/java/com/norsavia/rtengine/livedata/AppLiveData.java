/*
 * Carries a snapshot of an app engine's variables across a pair of byte streams. On the engine
 * side, one instance serializes the engine's number, number-array, string and string-array
 * variables, together with the names of completed threads. On the client side, another instance
 * parses that message into its own maps and answers it. Each message is a counted thread-name
 * list, then optional names sections tagged by type byte, then values sections that pair with
 * those names by position, then END_OF_DATA, after which the reader sends one ACK byte that the
 * writer blocks on. Names are resent only on the first call on a stream or when the engine reports
 * a newer app-data time, so the reader keeps names between messages and matches value-only
 * sections against them.
 */
package com.norsavia.rtengine.livedata;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.design.runtime.data.IAppLiveData;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.design.variables.ResolvedVariable;
import com.norsavia.rtengine.GAppEngine;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * One class serves both ends, and the constructor used decides which fields matter: writeToStream
 * reads nothing from the value maps, and readFromStream never touches appEngine.
 */
public class AppLiveData implements IAppLiveData {
  private static final Charset UTF8 = StandardCharsets.UTF_8;
  /**
   * These bounds are checked by readFromStream on counts taken from the wire, so a corrupt count
   * fails with an IOException before an array or map of that size is built.
   */
  private static final int MAX_THREAD_NAMES = 100000;
  private static final int MAX_VARIABLES = 1000000;
  private static final int MAX_ARRAY_SIZE = 100000000;
  /**
   * Set by the engine-side constructor or by setIOStream; the client side needs setIOStream before
   * readFromStream because the ACK goes out through outputStream.
   */
  InputStream inputStream;
  OutputStream outputStream;
  GAppEngine appEngine;

  //shared by read/write
  String[] completedThreadNames;
  /**
   * Keyed by the exact names received, in the order the writer sent them; when a message carries
   * values without names, readFromStream pairs the values by position against this insertion
   * order.
   */
  Map<String, Double> doubleValues;
  Map<String, double[]> doubleArrayValues;
  Map<String, String> stringValues;
  Map<String, String[]> stringArrayValues;
  /**
   * Each maps a lower-cased name to the exact key used in the value map of the same kind; if two
   * names differ only in case, the last one read wins.
   */
  Map<String, String> doubleVarNames;
  Map<String, String> doubleArrayVarNames;
  Map<String, String> stringVarNames;
  Map<String, String> stringArrayVarNames;


  /**
   * A names section of a kind must arrive, in this message or an earlier one, before that kind's
   * values section can be matched.
   */
  private static final byte DOUBLE_VARIABLE_NAMES_ID = 10;
  private static final byte DOUBLE_ARRAY_VARIABLE_NAMES_ID = 11;
  private static final byte STRING_VARIABLE_NAMES_ID = 12;
  private static final byte STRING_ARRAY_VARIABLE_NAMES_ID = 13;

  private static final byte DOUBLE_VARIABLE_VALUES_ID = 14;
  private static final byte DOUBLE_ARRAY_VARIABLE_VALUES_ID = 15;
  private static final byte STRING_VARIABLE_VALUES_ID = 16;
  private static final byte STRING_ARRAY_VARIABLE_VALUES_ID = 17;

  /**
   * END_OF_DATA closes a message, and ACK_DATA is the single byte the reader returns after it.
   */
  private static final byte END_OF_DATA = 0;
  private static final byte ACK_DATA = 1;

  //called from the write side
  public AppLiveData(GAppEngine engine, InputStream inStream, OutputStream outStream) {
    // The value and name maps are left null here; writeToStream takes its data from the engine
    // instead.
    this.appEngine = engine;
    this.inputStream = inStream;
    this.outputStream = outStream;
  }

  //called from the read side
  public AppLiveData() {
    // Empty maps let the getters answer false or null before the first readFromStream.
    completedThreadNames = new String[0];
    // Insertion-ordered so getVariableNames lists variables in the order they arrived;
    // readFromStream rebuilds them as LinkedHashMaps too.
    doubleValues = new LinkedHashMap<>();
    doubleArrayValues = new LinkedHashMap<>();
    stringValues = new LinkedHashMap<>();
    stringArrayValues = new LinkedHashMap<>();
    //lower case to original variable name map
    //so user can use upper-case or lower-case names
    doubleVarNames = new HashMap<>();
    doubleArrayVarNames = new HashMap<>();
    stringVarNames = new HashMap<>();
    stringArrayVarNames = new HashMap<>();
  }

  /**
   * Used for a new connection on either side; zeroing lastVariableModifiedTime forces the next
   * writeToStream to open with all four names sections.
   */
  public void setIOStream(InputStream inputStream, OutputStream outputStream) {
    this.inputStream = inputStream;
    this.outputStream = outputStream;
    //a new reader needs the variable names again
    lastVariableModifiedTime = 0;
  }

  /**
   * Returns the field itself, filled by the latest readFromStream; it is empty before the first
   * read.
   */
  public String[] getCompletedThreadNames() {
    return completedThreadNames;
  }

  /**
   * Membership is case-insensitive: the exact key is tried first, then the lower-cased name in the
   * index, so "Speed" and "speed" both match a variable sent as "SPEED".
   */
  public boolean hasDoubleValue(String varName) {
    return doubleValues.containsKey(varName) || doubleVarNames.containsKey(varName.toLowerCase());
  }

  /**
   * Falls back to the lower-case index only when the exact lookup yields null; a name unknown both
   * ways returns null rather than throwing. The other three getters follow the same two steps.
   */
  public Double getDoubleValue(String varName) {
    Double val = doubleValues.get(varName);
    if ((val == null) && (doubleVarNames.containsKey(varName.toLowerCase()))) {
      val = doubleValues.get(doubleVarNames.get(varName.toLowerCase()));
    }
    return val;
  }

  public boolean hasDoubleArrayValue(String varName) {
    return doubleArrayValues.containsKey(varName) || doubleArrayVarNames.containsKey(varName.toLowerCase());
  }

  public double[] getDoubleArrayValue(String varName) {
    double[] val = doubleArrayValues.get(varName);
    if ((val == null) && (doubleArrayVarNames.containsKey(varName.toLowerCase()))) {
      val = doubleArrayValues.get(doubleArrayVarNames.get(varName.toLowerCase()));
    }
    return val;
  }

  public boolean hasStringValue(String varName) {
    return stringValues.containsKey(varName) || stringVarNames.containsKey(varName.toLowerCase());
  }

  public String getStringValue(String varName) {

    String val = stringValues.get(varName);
    if ((val == null) && (stringVarNames.containsKey(varName.toLowerCase()))) {
      val = stringValues.get(stringVarNames.get(varName.toLowerCase()));
    }
    return val;
  }

  public boolean hasStringArrayValue(String varName) {
    return stringArrayValues.containsKey(varName) || stringArrayVarNames.containsKey(varName.toLowerCase());
  }

  public String[] getStringArrayValue(String varName) {
    String[] val = stringArrayValues.get(varName);
    if ((val == null) && (stringArrayVarNames.containsKey(varName.toLowerCase()))) {
      val = stringArrayValues.get(stringArrayVarNames.get(varName.toLowerCase()));
    }
    return val;
  }

  /**
   * Resolves, in order, a stored double name, an element reference, or a numeric literal, and
   * throws when none applies. Example: "temps[2]" is not a stored name, so arrayName is "temps",
   * the subscript "2" parses to 2.0, and a three-element temps array returns its element 2;
   * "temps[3]" on that array throws the size exception.
   */
  private double getDoubleVariableValue(Design design, String varName)
      throws Exception {
    double result;

    Double val = getDoubleValue(varName);
    if (val != null) {
      return val;
    }
    //no variable name exists.. so it must be a value, or an exception will be thrown
    if (varName.indexOf("[") > 0) {
      //look it up as an array
      //format of array -- varname[expr of index number]

      String arrayName = varName.substring(0, varName.indexOf("["));
      // Only a "[" after at least one character marks an element reference; -1 stays as the index
      // when no subscript is found, which fails the range test below.
      int arrayIndex = -1;
      String[] arrayIdxStrs = TextUtils.GetArraySubscripts(varName);
      //would be zero if there are no array strings in this expression                                                          
      if (arrayIdxStrs.length > 0) {
        //evaluate the first subscript
        try {
          // The subscript is resolved recursively, so it may be a literal, a live double name or
          // another element reference; the int cast truncates, so "1.7" selects index 1.
          arrayIndex = (int) getDoubleVariableValue(design, arrayIdxStrs[0]);
        } catch (Exception ex) {
          // If the subscript is not live data, the design is asked for its number value; with no
          // design, arrayIndex stays -1 and the lookup below throws "Invalid arrayIndex".
          if (design != null) {
            arrayIndex = design.getNumberVariableValue(arrayIdxStrs[0]).getIntValue();
          }
        }
      }

      // A negative index and an unknown array name both end in "Invalid arrayIndex".
      if ((arrayIndex >= 0) && hasDoubleArrayValue(arrayName)) {
        double[] arrVal = getDoubleArrayValue(arrayName);
        if (arrayIndex < arrVal.length) {
          result = arrVal[arrayIndex];
        } else {
          throw new Exception("Array Index greater than array size");
        }
      } else {
        throw new Exception("Invalid arrayIndex");
      }
    } else {
      //assume it's a double value
      try {
        // A name without a "[" after its first character is read as a numeric literal, so "3.5"
        // returns 3.5 and any other unknown name throws.
        result = Double.parseDouble(varName);
      } catch (Exception ex) {
        throw new Exception("Invalid double variable " + varName);
      }
    }
    return result;
  }

  /**
   * String counterpart of getDoubleVariableValue: it returns a stored string or an element of a
   * live string array, and plain text that is not a stored name is never taken as a literal but
   * throws.
   */
  public String getStringVariableValue(Design design, String varName)
      throws Exception {
    String result;

    String val = getStringValue(varName);
    if (val != null) {
      return val;
    }
    //no variable name exists.. so it must be a value, or an exception will be thrown
    if (varName.indexOf("[") > 0) {
      //look it up as an array
      //format of array -- varname[expr of index number]

      String arrayName = varName.substring(0, varName.indexOf("["));
      int arrayIndex = -1;
      // As in the double resolver, the first subscript goes through getDoubleVariableValue, but a
      // failure there propagates from this method with no design fallback at this level.
      String[] arrayIdxStrs = TextUtils.GetArraySubscripts(varName);
      //would be zero if there are no array strings in this expression                                                          
      if (arrayIdxStrs.length > 0) {
        //evaluate the first subscript
        arrayIndex = (int) getDoubleVariableValue(design, arrayIdxStrs[0]);
      }
      if ((arrayIndex >= 0) && hasStringArrayValue(arrayName)) {
        String[] arrVal = getStringArrayValue(arrayName);
        if (arrayIndex < arrVal.length) {
          result = arrVal[arrayIndex];
        } else {
          throw new Exception("Array Index greater than array size");
        }
      } else {
        throw new Exception("Invalid arrayIndex");
      }
    } else {
      throw new Exception("Invalid string variable " + varName);
    }
    return result;
  }

  /**
   * Concatenates exact names in kind order: numbers, number arrays, strings, string arrays. Each
   * kind keeps its arrival order.
   */
  public String[] getVariableNames() {
    ArrayList<String> list = new ArrayList<>();
    doubleValues.keySet().forEach((varName) -> {
      list.add(varName);
    });

    doubleArrayValues.keySet().forEach((varName) -> {
      list.add(varName);
    });

    stringValues.keySet().forEach((varName) -> {
      list.add(varName);
    });
    stringArrayValues.keySet().forEach((varName) -> {
      list.add(varName);
    });
    return list.toArray(new String[list.size()]);
  }

  /**
   * Throws InvalidArgumentException for any type code other than the four ResolvedVariable kinds.
   */
  public String[] getVariableNames(int variableType)
      throws InvalidArgumentException {
    switch (variableType) {
      case ResolvedVariable.NUMBER:
        return doubleValues.keySet().toArray(new String[doubleValues.size()]);
      case ResolvedVariable.STRING:
        return stringValues.keySet().toArray(new String[stringValues.size()]);
      case ResolvedVariable.NUMBER_ARRAY:
        return doubleArrayValues.keySet().toArray(new String[doubleArrayValues.size()]);
      case ResolvedVariable.STRING_ARRAY:
        return stringArrayValues.keySet().toArray(new String[stringArrayValues.size()]);
      default:
        throw new InvalidArgumentException("Unknown variable type");
    }
  }

  /**
   * Formats a value for display using exact-name lookups only, unlike the case-insensitive
   * getters. Arrays render each element followed by ", ", so string elements a and b become "a",
   * "b", with a trailing separator. Bad numbers show as BAD, and anything unresolved shows as ?.
   */
  public String getVariableDisplayValue(Design design, String variableName) {
    if (this.doubleValues.containsKey(variableName)) {
      Double val = doubleValues.get(variableName);
      if (!DoubleMath.IsBad(val)) {
        return TextUtils.FormatDouble(val);
      } else {
        return "BAD";
      }
    } else if (this.doubleArrayValues.containsKey(variableName)) {
      StringBuilder builder = new StringBuilder();
      double[] arrVal = doubleArrayValues.get(variableName);
      for (int i = 0; i < arrVal.length; i++) {
        if (!DoubleMath.IsBad(arrVal[i])) {
          builder.append(TextUtils.FormatDouble(arrVal[i]));
        } else {
          builder.append("BAD");
        }
        builder.append(", ");
      }
      return builder.toString();
    } else if (this.stringValues.containsKey(variableName)) {
      return "\"" + stringValues.get(variableName) + "\"";

    } else if (this.stringArrayValues.containsKey(variableName)) {
      StringBuilder builder = new StringBuilder();
      String[] arrVal = stringArrayValues.get(variableName);
      for (int i = 0; i < arrVal.length; i++) {
        builder.append("\"");
        builder.append(arrVal[i]);
        builder.append("\", ");
      }
      return builder.toString();
    } //if we get here, the variable is not in this set of values
    //either is an array value, double/string/func value
    else {
      //evaluate double or string and send value back
      if (variableName.indexOf("[") > 0) {
          // Element references try the double resolver first and then the string resolver;
          // exceptions from both are swallowed so the caller gets ? instead.
          try {
              double value = getDoubleVariableValue(design, variableName);

              if (DoubleMath.IsBad(value)) {
                  return "BAD";
              }

              return TextUtils.FormatDouble(value);
          } catch (Exception e) {
          }
        try {
          return getStringVariableValue(design, variableName);
        } catch (Exception e1) {
        }              
        //variable is not found.. return question-mark
        return "?";
      } else {
        // Without brackets the name may still be a numeric literal, which is echoed back in the
        // standard formatting; other text drops through to ?.
        try {
            double val = Double.parseDouble(variableName);
          return TextUtils.FormatDouble(val);
                      
        } catch (NumberFormatException e) {
        }
      }
    }

    return "?";
  }

  /**
   * Precedence is number, number array, string, string array, each matched case-insensitively; a
   * name present in more than one kind returns the first match.
   */
  public Object getVariableValue(String variableName) {
    if (hasDoubleValue(variableName)) {
      return getDoubleValue(variableName);
    } else if (hasDoubleArrayValue(variableName)) {
      return getDoubleArrayValue(variableName);
    } else if (hasStringValue(variableName)) {
      return getStringValue(variableName);
    } else if (hasStringArrayValue(variableName)) {
      return getStringArrayValue(variableName);
    } else {
      // Unknown names return the bad value, the same sentinel written on the wire for unreadable
      // values.
      return DoubleMath.BAD_VALUE;
    }
  }
  /**
   * Engine-side record of the app-data modification time last sent; 0 means names have not yet
   * been sent on the current stream.
   */
  private long lastVariableModifiedTime = 0;

  /**
   * Sends one complete message and blocks until the reader's ACK arrives, so calls are paced by
   * the reader. Values are written in each engine map's iteration order, which has to match the
   * order the names were sent in, because the reader pairs them by position.
   */
  public void writeToStream(Collection<String> completedThreads)
      throws IOException {
    //called from the engine side
    Map<String, IResolvedNumberVariable> doubleVariables = appEngine.getDoubleVariables();
    Map<String, IResolvedNumberArrayVariable> doubleArrayVariables = appEngine.getDoubleArrayVariables();
    Map<String, IResolvedStringVariable> stringVariables = appEngine.getStringVariables();
    Map<String, IResolvedStringArrayVariable> stringArrayVariables = appEngine.getStringArrayVariables();

    // Thread names go first with their count, and the reader consumes them before reading any type
    // byte.
    StreamUtils.writeInt(outputStream, completedThreads.size());
    for (String thName : completedThreads) {
      StreamUtils.writeString(outputStream, thName, UTF8);
    }

    //only send the variable names if the app data changed since the last send
    if ((lastVariableModifiedTime == 0)
        || (appEngine.getAppDataLastModifiedTime() > lastVariableModifiedTime)) {
      // Recorded before the names are written, so an unchanged time skips the names on the next
      // call and only a strictly greater time resends them.
      lastVariableModifiedTime = appEngine.getAppDataLastModifiedTime();
      // An empty map writes an empty section, so the reader drops the names and values it had for
      // that kind.
      StreamUtils.writeByte(outputStream, DOUBLE_VARIABLE_NAMES_ID);
      StreamUtils.writeInt(outputStream, doubleVariables.size());
      for (String varName : doubleVariables.keySet()) {
        StreamUtils.writeString(outputStream, varName, UTF8);
      }

      StreamUtils.writeByte(outputStream, DOUBLE_ARRAY_VARIABLE_NAMES_ID);
      StreamUtils.writeInt(outputStream, doubleArrayVariables.size());
      for (String varName : doubleArrayVariables.keySet()) {
        StreamUtils.writeString(outputStream, varName, UTF8);
      }

      StreamUtils.writeByte(outputStream, STRING_VARIABLE_NAMES_ID);
      StreamUtils.writeInt(outputStream, stringVariables.size());
      for (String varName : stringVariables.keySet()) {
        StreamUtils.writeString(outputStream, varName, UTF8);
      }

      StreamUtils.writeByte(outputStream, STRING_ARRAY_VARIABLE_NAMES_ID);
      StreamUtils.writeInt(outputStream, stringArrayVariables.size());
      for (String varName : stringArrayVariables.keySet()) {
        StreamUtils.writeString(outputStream, varName, UTF8);
      }
    }

    //now send ACTUAL VALUE of all variables in the same order as sent in
    //every get
    if (!doubleVariables.isEmpty()) {
      // An empty kind sends no values section. The reader then keeps that kind as it was, or
      // leaves it empty if an empty names section came in the same message.
      StreamUtils.writeByte(outputStream, DOUBLE_VARIABLE_VALUES_ID);
      StreamUtils.writeInt(outputStream, doubleVariables.size());
      for (Entry<String, IResolvedNumberVariable> entry : doubleVariables.entrySet()) {
        // The bad value is written when the value can't be read or is bad, so every variable still
        // takes one slot and the positional pairing holds.
        double val = DoubleMath.BAD_VALUE;
        try {
          val = toLiveDouble(entry.getValue().getNumberValue());
        } catch (Exception ex) {
          logVarError(entry.getKey(), ex);
        }
        StreamUtils.writeDouble(outputStream, val);
      }
    }

    if (!doubleArrayVariables.isEmpty()) {
      StreamUtils.writeByte(outputStream, DOUBLE_ARRAY_VARIABLE_VALUES_ID);
      StreamUtils.writeInt(outputStream, doubleArrayVariables.size());
      for (Entry<String, IResolvedNumberArrayVariable> entry : doubleArrayVariables.entrySet()) {
        // An array that can't be fetched goes out as length 0, and a failed element goes out as
        // BAD_VALUE, so the element count always matches the length written before it.
        Data[] arrVal = null;
        try {
          arrVal = entry.getValue().getNumberArray();
        } catch (Exception ex) {
          logVarError(entry.getKey(), ex);
        }
        if (arrVal == null) {
          arrVal = new Data[0];
        }
        StreamUtils.writeInt(outputStream, arrVal.length);
        for (int i = 0; i < arrVal.length; i++) {
          double v = DoubleMath.BAD_VALUE;
          try {
            v = toLiveDouble(arrVal[i]);
          } catch (Exception ex) {
            logVarError(entry.getKey(), ex);
          }
          StreamUtils.writeDouble(outputStream, v);
        }
      }
    }

    if (!stringVariables.isEmpty()) {
      StreamUtils.writeByte(outputStream, STRING_VARIABLE_VALUES_ID);
      StreamUtils.writeInt(outputStream, stringVariables.size());
      for (Entry<String, IResolvedStringVariable> entry : stringVariables.entrySet()) {
        // A failed read or a null string is written as empty text, so the reader receives ""
        // rather than null.
        String val = "";
        try {
          val = entry.getValue().getStringValue();
        } catch (Exception ex) {
          logVarError(entry.getKey(), ex);
        }
        StreamUtils.writeString(outputStream, val == null ? "" : val, UTF8);
      }
    }

    if (!stringArrayVariables.isEmpty()) {
      StreamUtils.writeByte(outputStream, STRING_ARRAY_VARIABLE_VALUES_ID);
      StreamUtils.writeInt(outputStream, stringArrayVariables.size());
      for (Entry<String, IResolvedStringArrayVariable> entry : stringArrayVariables.entrySet()) {
        String[] arrVal = null;
        try {
          arrVal = entry.getValue().getStringArray();
        } catch (Exception ex) {
          logVarError(entry.getKey(), ex);
        }
        if (arrVal == null) {
          arrVal = new String[0];
        }
        StreamUtils.writeInt(outputStream, arrVal.length);
        for (String val : arrVal) {
          StreamUtils.writeString(outputStream, val == null ? "" : val, UTF8);
        }
      }
    }
    // The flush pushes the whole message out before the blocking read of the ACK; without it a
    // buffered stream could hold the message while both ends wait.
    StreamUtils.writeByte(outputStream, END_OF_DATA);
    outputStream.flush();

    //now wait for one value sent back to confirm connection is alive
    int ack = StreamUtils.readByte(inputStream);
    // Any byte other than ACK_DATA ends the call with an IOException.
    if (ack != ACK_DATA) {
      throw new IOException("Unexpected data " + ack + " received for ACK");
    }
  }

  /**
   * Parses one message into fresh maps and installs them only after END_OF_DATA. An IOException
   * mid-message therefore leaves the previous values and names in place, except the thread list,
   * which is replaced as soon as it is read. Call it once per writeToStream, because the writer
   * blocks for the ACK this method sends.
   */
  public void readFromStream()
      throws IOException {
    //called from the client side

    int dataType;
    int numThreads = StreamUtils.readInt(inputStream);
    if ((numThreads < 0) || (numThreads > MAX_THREAD_NAMES)) {
      throw new IOException("Invalid thread count on wire: " + numThreads);
    }

    completedThreadNames = new String[numThreads];
    for (int i = 0; i < numThreads; i++) {
      completedThreadNames[i] = StreamUtils.readString(inputStream, UTF8);
    }

    int numVars;
    LinkedHashMap<String, Double> newDoubleValues = null;
    LinkedHashMap<String, double[]> newDoubleArrayValues = null;
    LinkedHashMap<String, String> newStringValues = null;
    LinkedHashMap<String, String[]> newStringArrayValues = null;

    // Lower-case indexes start empty for each message and are filled by whichever section of a
    // kind arrives; each is installed only when its kind's value map was rebuilt.
    HashMap<String, String> newDoubleVarNames = new HashMap<>();
    HashMap<String, String> newDoubleArrayVarNames = new HashMap<>();
    HashMap<String, String> newStringVarNames = new HashMap<>();
    HashMap<String, String> newStringArrayVarNames = new HashMap<>();

    // Sections are read until END_OF_DATA; a type byte that matches no case is passed over, and
    // the next byte is read as a type.
    do {
      dataType = StreamUtils.readByte(inputStream);
      switch (dataType) {
        case DOUBLE_VARIABLE_NAMES_ID: {
          numVars = StreamUtils.readInt(inputStream);
          if ((numVars < 0) || (numVars > MAX_VARIABLES)) {
            throw new IOException("Invalid double variable count on wire: " + numVars);
          }
          // A names section discards anything read for this kind earlier in the message and seeds
          // placeholders (NaN here, empty arrays or "" in the other kinds), so names with no
          // following values section are still listed.
          newDoubleValues = new LinkedHashMap<>();
          newDoubleVarNames = new HashMap<>();
          String val;

          for (int i = 0; i < numVars; i++) {
            val = StreamUtils.readString(inputStream, UTF8);
            newDoubleValues.put(val, Double.NaN);
            newDoubleVarNames.put(val.toLowerCase(), val);
          }
          break;
        }
        case DOUBLE_ARRAY_VARIABLE_NAMES_ID: {
          numVars = StreamUtils.readInt(inputStream);
          if ((numVars < 0) || (numVars > MAX_VARIABLES)) {
            throw new IOException("Invalid double array variable count on wire: " + numVars);
          }
          newDoubleArrayValues = new LinkedHashMap<>();
          newDoubleArrayVarNames = new HashMap<>();
          String val;

          for (int i = 0; i < numVars; i++) {
            val = StreamUtils.readString(inputStream, UTF8);
            newDoubleArrayValues.put(val, new double[0]);
            newDoubleArrayVarNames.put(val.toLowerCase(), val);
          }
          break;
        }
        case STRING_VARIABLE_NAMES_ID: {
          numVars = StreamUtils.readInt(inputStream);
          if ((numVars < 0) || (numVars > MAX_VARIABLES)) {
            throw new IOException("Invalid string variable count on wire: " + numVars);
          }
          newStringValues = new LinkedHashMap<>();
          newStringVarNames = new HashMap<>();

          String val;
          for (int i = 0; i < numVars; i++) {
            val = StreamUtils.readString(inputStream, UTF8);
            newStringValues.put(val, "");
            newStringVarNames.put(val.toLowerCase(), val);
          }
          break;
        }
        case STRING_ARRAY_VARIABLE_NAMES_ID: {
          numVars = StreamUtils.readInt(inputStream);
          if ((numVars < 0) || (numVars > MAX_VARIABLES)) {
            throw new IOException("Invalid string array variable count on wire: " + numVars);
          }
          newStringArrayValues = new LinkedHashMap<>();
          newStringArrayVarNames = new HashMap<>();
          String val;
          for (int i = 0; i < numVars; i++) {
            val = StreamUtils.readString(inputStream, UTF8);
            newStringArrayValues.put(val, new String[0]);
            newStringArrayVarNames.put(val.toLowerCase(), val);
          }
          break;
        }
        //for values, always match against the prior set of variables received   
        //must have first received the variable-names set first
        case DOUBLE_VARIABLE_VALUES_ID: {
          // Pairs values with names by position, using this message's names if any and otherwise
          // the names kept from earlier messages. Example: names A and B kept from before, plus a
          // section with count 2 and values 1.0 and 2.0, yields A=1.0 and B=2.0; a count of 3
          // throws.
          Map<String, Double> varNameMap = newDoubleValues != null ? newDoubleValues : this.doubleValues;
          newDoubleValues = new LinkedHashMap<>();
          numVars = StreamUtils.readInt(inputStream);
          if (numVars != varNameMap.size()) {
            throw new IOException("Double values received doesn't match number of double variables");
          }
          double val;
          for (Entry<String, Double> entry : varNameMap.entrySet()) {
            val = StreamUtils.readDouble(inputStream);
            newDoubleValues.put(entry.getKey(), val);
            // The index is rebuilt here too, because a value-only message starts with an empty
            // index for this kind.
            newDoubleVarNames.put(entry.getKey().toLowerCase(), entry.getKey());
          }

          break;
        }
        case DOUBLE_ARRAY_VARIABLE_VALUES_ID: {
          Map<String, double[]> varNameMap = newDoubleArrayValues != null ? newDoubleArrayValues : this.doubleArrayValues;
          newDoubleArrayValues = new LinkedHashMap<>();
          numVars = StreamUtils.readInt(inputStream);
          if (numVars != varNameMap.size()) {
            throw new IOException("Double array values received doesn't match number of double array variables");
          }
          int arrSize;
          double[] val;
          for (Entry<String, double[]> entry : varNameMap.entrySet()) {
            // Each entry carries its own length, checked against MAX_ARRAY_SIZE before allocation;
            // an empty array arrives as length 0.
            arrSize = StreamUtils.readInt(inputStream);
            if ((arrSize < 0) || (arrSize > MAX_ARRAY_SIZE)) {
              throw new IOException("Invalid double array size on wire: " + arrSize);
            }
            val = new double[arrSize];
            for (int j = 0; j < arrSize; j++) {
              val[j] = StreamUtils.readDouble(inputStream);
            }
            newDoubleArrayValues.put(entry.getKey(), val);
            newDoubleArrayVarNames.put(entry.getKey().toLowerCase(), entry.getKey());
          }

          break;
        }
        case STRING_VARIABLE_VALUES_ID: {
          Map<String, String> varNameMap = newStringValues != null ? newStringValues : this.stringValues;
          newStringValues = new LinkedHashMap<>();
          numVars = StreamUtils.readInt(inputStream);
          if (numVars != varNameMap.size()) {
            throw new IOException("String values received doesn't match number of String variables");
          }
          String val;
          for (Entry<String, String> entry : varNameMap.entrySet()) {
            val = StreamUtils.readString(inputStream, UTF8);
            newStringValues.put(entry.getKey(), val);
            newStringVarNames.put(entry.getKey().toLowerCase(), entry.getKey());
          }
          break;
        }
        case STRING_ARRAY_VARIABLE_VALUES_ID: {
          Map<String, String[]> varNameMap = newStringArrayValues != null ? newStringArrayValues : this.stringArrayValues;
          newStringArrayValues = new LinkedHashMap<>();
          numVars = StreamUtils.readInt(inputStream);
          if (numVars != varNameMap.size()) {
            throw new IOException("String array values received doesn't match number of string array variables");
          }
          int arrSize;
          String[] val;
          for (Entry<String, String[]> entry : varNameMap.entrySet()) {
            arrSize = StreamUtils.readInt(inputStream);
            if ((arrSize < 0) || (arrSize > MAX_ARRAY_SIZE)) {
              throw new IOException("Invalid string array size on wire: " + arrSize);
            }
            val = new String[arrSize];
            for (int j = 0; j < arrSize; j++) {
              val[j] = StreamUtils.readString(inputStream, UTF8);
            }
            newStringArrayValues.put(entry.getKey(), val);
            newStringArrayVarNames.put(entry.getKey().toLowerCase(), entry.getKey());
          }
          break;
        }
        case END_OF_DATA: {
          //just send an ack
          StreamUtils.writeByte(outputStream, ACK_DATA);
          // Flushed at once because the writer is blocked reading this byte; the ACK is sent
          // before the new maps below are installed.
          outputStream.flush();
          break;
        }
      }
    } while (dataType != END_OF_DATA);

    //store these values only at the very end -
    //this shouldn't affect any of the get methods
    if (newDoubleValues != null) {
      // A kind is replaced only if its names or values section arrived; kinds absent from the
      // message keep their previous values and index.
      doubleValues = newDoubleValues;
      doubleVarNames = newDoubleVarNames;
    }
    if (newDoubleArrayValues != null) {
      doubleArrayValues = newDoubleArrayValues;
      doubleArrayVarNames = newDoubleArrayVarNames;
    }
    if (newStringValues != null) {
      stringValues = newStringValues;
      stringVarNames = newStringVarNames;
    }
    if (newStringArrayValues != null) {
      stringArrayValues = newStringArrayValues;
      stringArrayVarNames = newStringArrayVarNames;
    }
  }

  /**
   * Live data elements are typed as {@link Data}. The stream carries double payloads only,
   * so null and bad entries are normalized to a sentinel on the wire.
   */
  private static double toLiveDouble(Data val) {
    // Null data and bad data both become BAD_VALUE, so the reader cannot tell them apart.
    if (val == null || val.isBad()) {
      return DoubleMath.BAD_VALUE;
    }
    return val.getDoubleValue();
  }

  private static void logVarError(String varName, Throwable ex) {
    // Logs the failure with a placeholder for a null name and the exception attached; the callers
    // then write their default value for that slot.
    GriffinLogger.warn("AppLiveData conversion failed for " + (varName != null ? varName : "<null>"), ex);
  }
}
