/*
 * Runs one binary POST exchange with a server: a Hashtable of typed values is encoded into a
 * tagged byte format, sent over an HttpConnection, and the reply is decoded back into a Hashtable.
 * A caller constructs the exchange, passes request data with setRequestData while status is still
 * 0, calls run directly or on a thread, then reads getResponseData once status reaches 2. Cookies
 * the server sets are kept in a static jar keyed by the upper-cased cookieKey and sent as a Cookie
 * header by later exchanges under the same key. Version, language and country statics are filled
 * once, on the first construction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class HttpExchange implements Runnable {
    /**
     * Type tags written before each value; serialize, typeCode and deserialize must agree on every
     * number, so renumbering one changes how existing encoded data decodes.
     */
    private static final byte ENTRY_BYTE = 1;
    private static final byte ENTRY_INT = 2;
    private static final byte ENTRY_LONG = 3;
    private static final byte ENTRY_SHORT = 4;
    private static final byte ENTRY_BOOL = 5;
    private static final byte ENTRY_STRING = 6;
    private static final byte ENTRY_BYTE_ARRAY = 7;
    private static final byte ENTRY_INT_ARRAY = 8;
    private static final byte ENTRY_LONG_ARRAY = 9;
    private static final byte ENTRY_SHORT_ARRAY = 10;
    private static final byte ENTRY_BOOL_ARRAY = 11;
    private static final byte ENTRY_STRING_ARRAY = 12;
    private static final byte ENTRY_HASHTABLE = 14;
    private static final byte ENTRY_VECTOR = 15;
    /**
     * typeCode returns this for any class it does not recognise; serialize then writes the tag
     * with no payload, and deserialize leaves the value null, so putting it into the Hashtable
     * throws and decoding stops with the entries read so far.
     */
    private static final byte ENTRY_NONE = 16;
    /* Used values:
     * 1 = Byte
     * 2 = Integer
     * 3 = Long
     * 4 = Short
     * 5 = Boolean
     * 6 = String
     * 7 = Byte[]
     * 8 = Integer[]
     * 9 = Long[]
     * 10 = Short[]
     * 11 = Boolean[]
     * 12 = String[]
     * 14 = Hashtable
     * 15 = Vector<Hashtable>
     * 16 = None (ERROR VALUE)
     */
    public HttpConnection connection = null;
    /**
     * Both streams may be passed in, but run replaces each with a stream opened from the
     * connection and closes and nulls it when finished.
     */
    public DataOutputStream requestStream = null;
    public DataInputStream responseStream = null;
    /**
     * Starts as an empty table, so a failed exchange yields an empty or partial table from
     * getResponseData; it becomes null only when the exchange was aborted.
     */
    private Hashtable responseData = null;
    private Hashtable requestData = null;
    /**
     * run always ends by setting 2, after any error path has set 3, so polling for 2 detects the
     * end of both successful and failed exchanges.
     */
    public int status = 0;
    // 0 = not started, 1 = receiving, 2 = done, 3 = error
    public static int versionMajor;
    /**
     * Filled once by initStatics on the first construction and shared by every exchange.
     */
    public static int versionMinor;
    public static int adapterId;
    public static String language;
    public static String countryCode;
    private static boolean initialized = false;
    private boolean aborted;
    /**
     * Maps the upper-cased cookieKey to that key's cookie table; the same table object is held in
     * cookies, so readCookies updates the jar entry in place.
     */
    private static Hashtable cookieJar = new Hashtable();
    private Hashtable cookies;
    /**
     * Must be set before any exchange is constructed, since the constructor upper-cases it; keys
     * that differ only in case share one set of cookies.
     */
    public static String cookieKey;
    /**
     * Fills the statics on first use, then joins the stored cookies into one header value of
     * name=value pairs each ended by a semicolon, in Hashtable enumeration order; for example
     * cookies sid=ab and lang=en give sid=ab;lang=en; or the reverse order. When the key has no
     * cookies yet, an empty table is created, and readCookies adds it to the jar only once it
     * holds a cookie.
     */
    public HttpExchange(HttpConnection httpConnection, DataOutputStream requestStream, DataInputStream responseStream) {
        connection = httpConnection;
        this.requestStream = requestStream;
        this.responseStream = responseStream;
        if (!initialized) {
            initStatics();
        }
        cookies = null;
        cookies = (Hashtable) cookieJar.get(cookieKey.toUpperCase());
        if (cookies != null) {
            String cookieString = "";
            Enumeration keys = cookies.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                cookieString = cookieString + (String) key + "=" + (String) cookies.get(key) + ";";
            }
            if (cookieString.length() > 0) {
                try {
                    // HttpConnection throws IOException here once the connection has left its
                    // setup state; the exchange then goes ahead without a Cookie header.
                    connection.setRequestProperty("Cookie", cookieString);
                } catch (IOException ignore) {
                }
            }
        } else {
            cookies = new Hashtable();
        }
        responseData = new Hashtable();
        requestData = new Hashtable();
    }
    /**
     * Settings 2 and 1 must hold decimal integers, or parseInt throws out of the constructor. The
     * language code xx is replaced with en. The country is taken from the MIDlet-CountryCode
     * application property, then the microedition.locale system property, then the literal US,
     * each later source read only when the earlier one is null.
     */
    private static void initStatics() {
        versionMajor = Integer.parseInt(Resources.getSetting(2));
        versionMinor = Integer.parseInt(Resources.getSetting(1));
        adapterId = Integer.parseInt("1011");
        if (Resources.getLanguage().equals("xx")) {
            language = "en";
        } else {
            language = Resources.getLanguage();
        }
        String country;
        if ((country = BaseCanvas.getMidlet().getAppProperty("MIDlet-CountryCode")) == null && (country = System.getProperty("microedition.locale")) == null) {
            country = "US";
        }
        countryCode = country;
        initialized = true;
    }
    /**
     * Writes one version byte of 1, the entry count as an int, then per entry the key in modified
     * UTF-8, the type tag and the payload. Arrays are an int length followed by each element; a
     * nested Hashtable is an int byte length followed by its own encoding; a Vector is an int
     * element count, then each element as a length-prefixed encoded Hashtable. Any exception, such
     * as a null value, a null array element or a Vector element that is not a Hashtable, makes the
     * whole call return null.
     */
    private byte[] serialize(Hashtable data) {
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(outputBuffer);
        try {
            outputStream.writeByte(1);
            outputStream.writeInt(data.size());
            Enumeration keys = data.keys();
            int index;
            for (index = 0; keys.hasMoreElements(); index++) {
                String key = (String) keys.nextElement();
                outputStream.writeUTF(key);
                Object value;
                byte dataType = typeCode(value = data.get(key));
                outputStream.writeByte(dataType);
                switch (dataType) {
                case ENTRY_BYTE:
                    outputStream.writeByte(((Byte) value).byteValue());
                    break;

                case ENTRY_INT:
                    outputStream.writeInt(((Integer) value).intValue());
                    break;

                case ENTRY_LONG:
                    outputStream.writeLong(((Long) value).longValue());
                    break;

                case ENTRY_SHORT:
                    outputStream.writeShort(((Short) value).shortValue());
                    break;

                case ENTRY_BOOL:
                    outputStream.writeBoolean(((Boolean) value).booleanValue());
                    break;

                case ENTRY_STRING:
                    if (value == null) {
                        outputStream.writeUTF("");
                    } else {
                        outputStream.writeUTF((String) value);
                    }
                    break;

                case ENTRY_BYTE_ARRAY:
                    Byte[] bytes = (Byte[]) value;
                    outputStream.writeInt(bytes.length);
                    for (int i = 0; i < bytes.length; i++) {
                        outputStream.writeByte(bytes[i].byteValue());
                    }
                    break;

                case ENTRY_INT_ARRAY:
                    Integer[] ints = (Integer[]) value;
                    outputStream.writeInt(ints.length);
                    for (int i = 0; i < ints.length; i++) {
                        outputStream.writeInt(ints[i].intValue());
                    }
                    break;

                case ENTRY_LONG_ARRAY:
                    Long[] longs = (Long[]) value;
                    outputStream.writeInt(longs.length);
                    for (int i = 0; i < longs.length; i++) {
                        outputStream.writeLong(longs[i].longValue());
                    }
                    break;

                case ENTRY_SHORT_ARRAY:
                    Short[] shorts = (Short[]) value;
                    outputStream.writeInt(shorts.length);
                    for (int i = 0; i < shorts.length; i++) {
                        outputStream.writeShort(shorts[i].shortValue());
                    }
                    break;

                case ENTRY_BOOL_ARRAY:
                    Boolean[] booleans = (Boolean[]) value;
                    outputStream.writeInt(booleans.length);
                    for (int i = 0; i < booleans.length; i++) {
                        outputStream.writeBoolean(booleans[i].booleanValue());
                    }
                    break;

                case ENTRY_STRING_ARRAY:
                    String[] strings = (String[]) value;
                    outputStream.writeInt(strings.length);
                    for (int i = 0; i < strings.length; i++) {
                        outputStream.writeUTF(strings[i]);
                    }
                    break;

                case ENTRY_HASHTABLE: // Sub Hashtable (recursive method)
                    // The nested table is encoded into its own buffer first so its byte length can
                    // be written ahead of it, which lets deserialize cut out exactly that block.
                    byte[] subData = serialize((Hashtable) value);
                    outputStream.writeInt(subData.length);
                    for (int i = 0; i < subData.length; i++) {
                        outputStream.writeByte(subData[i]);
                    }
                    break;

                case ENTRY_VECTOR: // Vector containing sub Hashtables (recursive method)
                    Vector vector = (Vector) value;
                    outputStream.writeInt(vector.size());
                    for (int i = 0; i < vector.size(); i++) {
                        byte[] subData2 = serialize((Hashtable) vector.elementAt(i));
                        outputStream.writeInt(subData2.length);
                        for (int j = 0; j < subData2.length; j++) {
                            outputStream.writeByte(subData2[j]);
                        }
                    }
                    break;
                }
            }
            // Closing the DataOutputStream flushes it into outputBuffer before its bytes are
            // taken.
            outputStream.close();
        } catch (Exception error) {
            return null;
        }
        return outputBuffer.toByteArray();
    }
    /**
     * One instance of each supported type is created only to obtain its Class, which typeCode
     * compares for exact equality.
     */
    private final static Class byteClass = new Byte((byte) 0).getClass();
    private final static Class integerClass = new Integer(0).getClass();
    private final static Class longClass = new Long(0L).getClass();
    private final static Class shortClass = new Short((short) 0).getClass();
    private final static Class booleanClass = new Boolean(false).getClass();
    private final static Class stringClass = new String("").getClass();
    private final static Class byteArrayClass = new Byte[0].getClass();
    private final static Class integerArrayClass = new Integer[0].getClass();
    private final static Class longArrayClass = new Long[0].getClass();
    private final static Class shortArrayClass = new Short[0].getClass();
    private final static Class booleanArrayClass = new Boolean[0].getClass();
    private final static Class stringArrayClass = new String[0].getClass();
    private final static Class hashtableClass = new Hashtable().getClass();
    private final static Class vectorClass = new Vector().getClass();
    /**
     * Matches the exact runtime class, so a subclass of Hashtable or Vector, or an array of
     * another element type such as int[], gets ENTRY_NONE. A null argument throws
     * NullPointerException from getClass.
     */
    public static byte typeCode(Object object) {
        Class objectClass;
        if ((objectClass = object.getClass()).equals(byteClass))
            return ENTRY_BYTE;
        if (objectClass.equals(integerClass))
            return ENTRY_INT;
        if (objectClass.equals(longClass))
            return ENTRY_LONG;
        if (objectClass.equals(shortClass))
            return ENTRY_SHORT;
        if (objectClass.equals(booleanClass))
            return ENTRY_BOOL;
        if (objectClass.equals(stringClass))
            return ENTRY_STRING;
        if (objectClass.equals(byteArrayClass))
            return ENTRY_BYTE_ARRAY;
        if (objectClass.equals(integerArrayClass))
            return ENTRY_INT_ARRAY;
        if (objectClass.equals(longArrayClass))
            return ENTRY_LONG_ARRAY;
        if (objectClass.equals(shortArrayClass))
            return ENTRY_SHORT_ARRAY;
        if (objectClass.equals(booleanArrayClass))
            return ENTRY_BOOL_ARRAY;
        if (objectClass.equals(stringArrayClass))
            return ENTRY_STRING_ARRAY;
        if (objectClass.equals(hashtableClass))
            return ENTRY_HASHTABLE;
        if (objectClass.equals(vectorClass))
            return ENTRY_VECTOR;
        return ENTRY_NONE;
    }
    /**
     * Reads the format serialize writes. Nested tables and Vector elements are first copied out by
     * their length prefix and decoded from their own stream, so a failure inside one block still
     * leaves the outer stream positioned after it. Any exception, such as end of stream or a
     * negative count, stops decoding and returns the entries read so far, so a truncated reply
     * gives a partial table rather than an error.
     */
    private Hashtable deserialize(DataInputStream inputStream) {
        Hashtable result = new Hashtable();
        try {
            // The version byte is read and discarded.
            inputStream.readByte();
            int dataCount = inputStream.readInt();
            int index = 0;
            while (index < dataCount) {
                String key = inputStream.readUTF();
                byte dataType = inputStream.readByte();
                Object value = null;
                switch (dataType) {
                case ENTRY_BYTE:
                    value = new Byte(inputStream.readByte());
                    break;

                case ENTRY_INT:
                    value = new Integer(inputStream.readInt());
                    break;

                case ENTRY_LONG:
                    value = new Long(inputStream.readLong());
                    break;

                case ENTRY_SHORT:
                    value = new Short(inputStream.readShort());
                    break;

                case ENTRY_BOOL:
                    value = new Boolean(inputStream.readBoolean());
                    break;

                case ENTRY_STRING:
                    value = inputStream.readUTF();
                    break;

                case ENTRY_BYTE_ARRAY:
                    Vector byteList = new Vector();
                    // readCount rejects a negative length with IOException, ending decoding;
                    // collecting into a Vector first avoids allocating an array of the announced
                    // length before that many elements have been read.
                    for (int i = 0, n = readCount(inputStream); i < n; i++) {
                        byteList.addElement(new Byte(inputStream.readByte()));
                    }
                    Byte[] bytes = new Byte[byteList.size()];
                    byteList.copyInto(bytes);
                    value = bytes;
                    break;

                case ENTRY_INT_ARRAY:
                    Vector intList = new Vector();
                    for (int i = 0, n = readCount(inputStream); i < n; i++) {
                        intList.addElement(new Integer(inputStream.readInt()));
                    }
                    Integer[] ints = new Integer[intList.size()];
                    intList.copyInto(ints);
                    value = ints;
                    break;

                case ENTRY_LONG_ARRAY:
                    Vector longList = new Vector();
                    for (int i = 0, n = readCount(inputStream); i < n; i++) {
                        longList.addElement(new Long(inputStream.readLong()));
                    }
                    Long[] longs = new Long[longList.size()];
                    longList.copyInto(longs);
                    value = longs;
                    break;

                case ENTRY_SHORT_ARRAY:
                    Vector shortList = new Vector();
                    for (int i = 0, n = readCount(inputStream); i < n; i++) {
                        shortList.addElement(new Short(inputStream.readShort()));
                    }
                    Short[] shorts = new Short[shortList.size()];
                    shortList.copyInto(shorts);
                    value = shorts;
                    break;

                case ENTRY_BOOL_ARRAY:
                    Vector boolList = new Vector();
                    for (int i = 0, n = readCount(inputStream); i < n; i++) {
                        boolList.addElement(new Boolean(inputStream.readBoolean()));
                    }
                    Boolean[] booleans = new Boolean[boolList.size()];
                    boolList.copyInto(booleans);
                    value = booleans;
                    break;

                case ENTRY_STRING_ARRAY:
                    Vector stringList = new Vector();
                    for (int i = 0, n = readCount(inputStream); i < n; i++) {
                        stringList.addElement(inputStream.readUTF());
                    }
                    String[] strings = new String[stringList.size()];
                    stringList.copyInto(strings);
                    value = strings;
                    break;

                case ENTRY_HASHTABLE:
                    byte[] subData = readBlock(inputStream);
                    ByteArrayInputStream inputBuffer = new ByteArrayInputStream(subData);
                    value = deserialize(new DataInputStream(inputBuffer));
                    break;

                case ENTRY_VECTOR: // Vector containing sub Hashtables (recursive method)
                    // This count is read without readCount, so a negative count yields an empty
                    // Vector rather than ending decoding.
                    int vectorCount = inputStream.readInt();
                    Vector vector = new Vector();
                    int i = 0;
                    while (i < vectorCount) {
                        byte[] subData2 = readBlock(inputStream);
                        ByteArrayInputStream inputBuffer2 = new ByteArrayInputStream(subData2);
                        vector.addElement(deserialize(new DataInputStream(inputBuffer2)));
                        i++;
                    }
                    value = vector;
                    break;
                }
                // A null value from an unknown tag makes Hashtable.put throw here, which ends the
                // loop through the outer catch.
                result.put(key, value);
                index++;
            }
        } catch (Exception ignore) {
        }
        return result;
    }
    /**
     * Throws IOException for a negative length or count, which deserialize treats like any other
     * read failure.
     */
    private static int readCount(DataInputStream inputStream) throws IOException {
        int count = inputStream.readInt();
        if (count < 0) {
            throw new IOException();
        }
        return count;
    }
    /**
     * Copies exactly length bytes one at a time, so a block announced longer than the remaining
     * stream throws EOFException from readByte instead of returning short data.
     */
    private static byte[] readBlock(DataInputStream inputStream) throws IOException {
        int length = readCount(inputStream);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < length; i++) {
            buffer.write(inputStream.readByte());
        }
        return buffer.toByteArray();
    }
    /**
     * Blocks on network I/O for the whole exchange. After setRequestData(null) the network is
     * skipped entirely and only status 2 is set.
     */
    public final void run() {
        if (requestData != null) {
            try {
                connection.setRequestMethod(HttpConnection.POST);

                // Mirrors initStatics: the xx language code is sent as en.
                if (Resources.getLanguage().equals("xx")) {
                    connection.setRequestProperty("Accept-Language", "en");
                } else {
                    connection.setRequestProperty("Accept-Language", Resources.getLanguage());
                }
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                byte[] data = serialize(requestData);
                // Content-Length is the byte count of the encoded body; a null result from
                // serialize throws here and is caught below, so no body is written.
                connection.setRequestProperty("Content-Length", "" + data.length);
                requestStream = connection.openDataOutputStream();
                requestStream.write(data);
            } catch (Exception error) {
                status = 3;
            }
            try {
                status = 1;
                responseStream = connection.openDataInputStream();
                // abort is only checked here, after the response stream has opened; an aborted
                // exchange skips the body but still reads headers for cookies.
                if (!aborted) {
                    responseData = deserialize(responseStream);
                } else {
                    responseData = null;
                }
                // Cookies are read before the finally block closes the connection, while its
                // headers are still reachable.
                readCookies();
            } catch (InterruptedIOException ignore) {
                // Timeouts and every other failure are handled alike: ServerRequest.markError is
                // called and status becomes 3.
                ServerRequest.markError();
                status = 3;
            } catch (Exception error) {
                ServerRequest.markError();
                status = 3;
            } finally {
                // Each close is attempted in its own try so a failure on one does not skip the
                // others.
                try {
                    if (requestStream != null) {
                        requestStream.close();
                    }
                } catch (Exception ignore) {
                }
                requestStream = null;
                try {
                    if (responseStream != null) {
                        responseStream.close();
                    }
                } catch (Exception ignore) {
                }
                responseStream = null;
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception ignore) {
                }
                connection = null;
            }
        }
        status = 2;
        return;
    }
    private void readCookies() {
        int index = 0;
        try {
            // When index 0 has no header key, the walk starts at 1; it then ends at the first
            // index whose key is null.
            if (connection.getHeaderFieldKey(index) == null) {
                index++;
            }
            while (connection.getHeaderFieldKey(index) != null) {
                String header = connection.getHeaderFieldKey(index);
                String value = connection.getHeaderField(index);
                // Header names are compared case-insensitively.
                if (header.toLowerCase().equals("set-cookie")) {
                    int valueEnd;
                    if ((valueEnd = value.indexOf(";")) == -1) {
                        valueEnd = value.length();
                    }
                    // Only the name=value part before the first semicolon is kept, e.g. sid=ab;
                    // Path=/ stores sid with value ab; a later cookie with the same name replaces
                    // the earlier one.
                    value = value.substring(0, valueEnd);
                    int equalsIndex = value.indexOf("=");
                    // A cookie without an equals sign is skipped.
                    if (equalsIndex != -1) {
                        cookies.put(value.substring(0, equalsIndex), value.substring(equalsIndex + 1));
                    }
                }
                index++;
            }
            // The table is stored in the jar only once it holds at least one cookie.
            if (cookies.size() > 0) {
                cookieJar.put(cookieKey.toUpperCase(), cookies);
            }
        } catch (IOException ignore) {
        }
        return;
    }
    /**
     * Plain Hashtable.put for building request tables; the value should be of a type typeCode
     * recognises, and a null name or value throws NullPointerException.
     */
    public static void putEntry(String itemName, Object itemData, Hashtable container) {
        container.put(itemName, itemData);
    }
    /**
     * Ignored once status has left 0, so data must be set before run starts.
     */
    public final void setRequestData(Hashtable data) {
        if (status == 0) {
            requestData = data;
        }
    }
    /**
     * Returns null while status is not 2; after completion the table may still be empty or partial
     * for a failed exchange, or null for an aborted one.
     */
    public final Hashtable getResponseData() {
        if (status == 2) {
            return responseData;
        }
        return null;
    }
    /**
     * Only sets a flag that run checks once; it neither closes the connection nor interrupts a
     * blocked read.
     */
    public final void abort() {
        aborted = true;
    }
}
