/*
 * Converts between Java strings, byte arrays and character streams using UTF-8, and falls back to
 * the JVM's file.encoding setting if UTF-8 is rejected with UnsupportedEncodingException. Nearly
 * every method follows the same pattern: try the preferred charset, log the failure, retry with
 * the default charset, then log again and throw a new UnsupportedEncodingException whose message
 * names the charset. The methods share no mutable state, only constants fixed when the class
 * loads, so they can be called in any order. The file helpers also turn FileNotFoundException into
 * an unchecked RuntimeException, and callers must close every reader or writer they receive.
 */
package com.norvovia.common.encoding;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * Utility methods for dealing with String encoding
 *
 */
public class EncodingUtils {
	
	/**
	 * A single log4j logger records each failed attempt at error level before the next fallback or
	 * throw.
	 */
	private static final Logger logger = Logger.getLogger(EncodingUtils.class);
	
	public static final String UTF8_ENCODING = "UTF-8";
	/**
	 * UTF-8 is a charset every Java platform must support, so in practice the preferred branch
	 * succeeds and the fallback branches only run if that lookup fails.
	 */
	public static final String PREFERRED_ENCODING = UTF8_ENCODING;
	/**
	 * Read once at class load from the file.encoding system property, so changing the property
	 * later does not change this value.
	 */
	public static final String DEFAULT_ENCODING = System.getProperty("file.encoding");
	
	
    /**
     * Returns an array of bytes using the preferred encoding from the specified String.
     * @param stringToEncode
     * @return
     * @throws UnsupportedEncodingException
     */
    public static byte[] getBytes(String stringToEncode) throws UnsupportedEncodingException {

        // Each branch overwrites this message before it is logged.
        String errMsg = "";
        try{
            // A null argument throws NullPointerException here, which none of the catch blocks
            // handle. A worked example: "é" becomes the two bytes 0xC3 0xA9 in UTF-8.
            return stringToEncode.getBytes(PREFERRED_ENCODING);
        }catch(UnsupportedEncodingException uee1){
            // The logged message includes the charset name and the cause's text so the failed
            // attempt can be told apart from the fallback attempt.
            errMsg = "Byte array could not be obtained using preferred encoding: "+ PREFERRED_ENCODING +"). Error: "+uee1.getMessage();
            logger.error(errMsg, uee1);

            try{
                // The fallback result depends on the platform, so bytes produced here may not
                // match what getString decodes with UTF-8.
                return stringToEncode.getBytes(DEFAULT_ENCODING);
            }catch(UnsupportedEncodingException uee2){
                errMsg = "Byte array could not be obtained using system default encoding: "+DEFAULT_ENCODING+"). Error: "+uee2.getMessage();
                logger.error(errMsg, uee2);
                // The original exception is logged on the line above; the new exception carries
                // only the message text.
                throw new UnsupportedEncodingException(errMsg);
            }
        }
    }

    /**
     * Returns a String using the preferred encoding from the specified array of bytes.
     * @param bytes
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String getString(byte[] bytes) throws UnsupportedEncodingException {

        String errMsg = "";
        try {
            // Invalid UTF-8 sequences do not throw here, because the String constructor replaces
            // them with the replacement character. Only an unknown charset name reaches the catch
            // block.
            return new String(bytes, PREFERRED_ENCODING);
        }catch(UnsupportedEncodingException uee1){
            errMsg = "String could not be obtained using preferred encoding: "+ PREFERRED_ENCODING +"). Error: "+uee1.getMessage();
            logger.error(errMsg, uee1);
            try {
                return new String(bytes, DEFAULT_ENCODING);
            }catch(UnsupportedEncodingException uee2){
                errMsg = "String could not be obtained using system default encoding: "+DEFAULT_ENCODING+"). Error: "+uee2.getMessage();
                logger.error(errMsg, uee2);
                throw new UnsupportedEncodingException(errMsg);
            }
        }
    }

    /**
     * Returns a String using the preferred encoding from the specified ByteArrayOutputStream.
     * @param baos
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String getString(ByteArrayOutputStream baos) throws UnsupportedEncodingException {

        String errMsg = "";
        try {
            // Decodes everything written to the buffer so far without resetting it, so later
            // writes are added to the same content.
            return baos.toString(PREFERRED_ENCODING);
        }catch(UnsupportedEncodingException uee1){
            errMsg = "String could not be obtained using preferred encoding: "+ PREFERRED_ENCODING +"). Error: "+uee1.getMessage();
            logger.error(errMsg, uee1);
            try {
                return baos.toString(DEFAULT_ENCODING);
            }catch(UnsupportedEncodingException uee2){
                errMsg = "String could not be obtained using system default encoding: "+DEFAULT_ENCODING+"). Error: "+uee2.getMessage();
                logger.error(errMsg, uee2);
                throw new UnsupportedEncodingException(errMsg);
            }
        }
    }

    /**
     * Returns a BufferedReader using the preferred encoding from the specified String.
     * @param stringToEncode
     * @return
     * @throws UnsupportedEncodingException
     */
    public static BufferedReader getBufferedReader(String stringToEncode) throws UnsupportedEncodingException {

        String errMsg = "";
        try {
            // The whole string is encoded up front into an in-memory buffer, so the reader reads
            // only this snapshot.
            InputStream is = new ByteArrayInputStream(stringToEncode.getBytes(PREFERRED_ENCODING));

            // Decoding with the same charset that did the encoding makes the reader yield exactly
            // the original characters.
            return new BufferedReader(new InputStreamReader(is, PREFERRED_ENCODING));
        }catch(UnsupportedEncodingException uee1){
            errMsg = "Buffered reader could not be obtained using preferred encoding: "+ PREFERRED_ENCODING;
            logger.error(errMsg, uee1);
            try {
                // Both the encoding and decoding switch to the default charset together, so the
                // round trip stays consistent.
                InputStream is = new ByteArrayInputStream(stringToEncode.getBytes(DEFAULT_ENCODING));
                return new BufferedReader(new InputStreamReader(is, DEFAULT_ENCODING));
            }catch(UnsupportedEncodingException uee2){
                errMsg = "Buffered reader could not be obtained using either preferred encoding ("+PREFERRED_ENCODING+") or default encoding ("+DEFAULT_ENCODING+"). Error: "+uee2.getMessage();
                logger.error(errMsg, uee2);
                throw new UnsupportedEncodingException(errMsg);
            }
        }
    }


    /**
     * Returns a reader that decodes the named file as UTF-8. A missing file or unreadable path is
     * reported as a RuntimeException rather than a checked exception, and the caller must close
     * the reader.
     */
    public static BufferedReader getBufferedReaderForFile(String fileName) throws UnsupportedEncodingException {
        String errMsg = "";
        BufferedReader br = null;
        try {
            // FileInputStream opens the file before the reader is built, so FileNotFoundException
            // is raised before any charset lookup happens.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), PREFERRED_ENCODING));
        } catch(FileNotFoundException fnfe){
            errMsg = "EncodingUtils.getBufferedReaderForFile(): File '"+fileName+"' could not be found. Error: "+fnfe.getMessage();
            logger.error(errMsg, fnfe);
            // Only the message text is passed on; the FileNotFoundException itself appears only in
            // the log.
            throw new RuntimeException(errMsg);
        }catch(UnsupportedEncodingException uee1){
            errMsg = "Buffered reader could not be obtained using preferred encoding: "+ PREFERRED_ENCODING +" for file: "+fileName+"  Error: "+uee1.getMessage();
            logger.error(errMsg, uee1);
            try {
                // This fallback opens the file again with the default charset instead of reusing
                // the first attempt.
                br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), DEFAULT_ENCODING));
            }catch(FileNotFoundException fnfe){
                errMsg = "EncodingUtils.getBufferedReaderForFile(): File '"+fileName+"' could not be found. Error: "+fnfe.getMessage();
                logger.error(errMsg, fnfe);
                throw new RuntimeException(errMsg);
            }catch(UnsupportedEncodingException uee2){
                errMsg = "Buffered reader could not be obtained using either preferred encoding ("+PREFERRED_ENCODING+") or default encoding ("+DEFAULT_ENCODING+")" +
                        " for file '"+fileName+"'.  Error: "+uee2.getMessage();
                logger.error(errMsg, uee2);
                throw new UnsupportedEncodingException(errMsg);
            }
        }
        // This is reached only after one of the two attempts has assigned br, because every
        // failure path throws.
        return br;
    }


    /**
     * Returns a UTF-8 writer for the named file. The caller must flush or close it, or buffered
     * text may never reach the file.
     */
    public static BufferedWriter getBufferedWriterForFile(String fileName) throws UnsupportedEncodingException {
        String errMsg = "";
        BufferedWriter bwrt = null;
        try {
            // FileOutputStream creates the file or truncates an existing one, so any earlier
            // content is lost as soon as this line succeeds. FileNotFoundException covers paths
            // that cannot be opened or created, such as a directory.
            bwrt = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), PREFERRED_ENCODING));
        } catch(FileNotFoundException fnfe){
            errMsg = "EncodingUtils.getBufferedWriterForFile(): File '"+fileName+"' could not be found. Error: "+fnfe.getMessage();
            logger.error(errMsg, fnfe);
            throw new RuntimeException(errMsg);
        }catch(UnsupportedEncodingException uee1){
            errMsg = "Buffered writer could not be obtained using preferred encoding: "+ PREFERRED_ENCODING +" for file: "+fileName+"  Error: "+uee1.getMessage();
            logger.error(errMsg, uee1);
            try {
                bwrt = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), DEFAULT_ENCODING));
            }catch(FileNotFoundException fnfe){
                errMsg = "EncodingUtils.getBufferedWriterForFile(): File '"+fileName+"' could not be found. Error: "+fnfe.getMessage();
                logger.error(errMsg, fnfe);
                throw new RuntimeException(errMsg);
            }catch(UnsupportedEncodingException uee2){
                errMsg = "Buffered writer could not be obtained using either preferred encoding ("+PREFERRED_ENCODING+") or default encoding ("+DEFAULT_ENCODING+")" +
                        " for file '"+fileName+"'.  Error: "+uee2.getMessage();
                logger.error(errMsg, uee2);
                throw new UnsupportedEncodingException(errMsg);
            }
        }
        // This is non-null whenever the method returns normally, since every failure branch
        // throws.
        return bwrt;
    }


    /**
     * Returns a ByteArrayInputStream using the preferred encoding from the specified String.
     * @param stringToEncode
     * @return
     * @throws UnsupportedEncodingException
     */
    public static ByteArrayInputStream getByteArrayInputStream(String stringToEncode) throws UnsupportedEncodingException {

        String errMsg = "";
        ByteArrayInputStream bais = null;
        try{
            // The full string is encoded before the stream is created. For example, "aé" gives
            // three bytes, one for 'a' and two for 'é'.
            byte[] bytes   = stringToEncode.getBytes(PREFERRED_ENCODING);
            bais = new ByteArrayInputStream(bytes);
            return bais;
        }catch(UnsupportedEncodingException uee1){
            errMsg = "ByteArrayInputStream could not be obtained using preferred encoding: "+ PREFERRED_ENCODING;
            logger.error(errMsg, uee1);

            try{
                byte[] bytes   = stringToEncode.getBytes(DEFAULT_ENCODING);
                bais = new ByteArrayInputStream(bytes);
                return bais;
            }catch(UnsupportedEncodingException uee2){
                errMsg = "ByteArrayInputStream could not be obtained using system default encoding: "+DEFAULT_ENCODING;
                logger.error(errMsg, uee2);
                throw new UnsupportedEncodingException(errMsg);
            }finally{
                try{
                    bais.close();
                }catch(IOException e){
                    logger.error("Error closing ByteArrayInputStream. ", e);
                }
            }
        }
    }


    /**
     * Returns an InputStreamReader using the preferred encoding for the specified InputStream.
     * @param is
     * @return
     * @throws UnsupportedEncodingException
     */
    public static InputStreamReader getInputStreamReader(InputStream is) throws UnsupportedEncodingException {

        String errMsg = "";
        try{

            // This wraps the caller's stream without reading from it; bytes are decoded only as
            // the reader is read.
            return new InputStreamReader(is, PREFERRED_ENCODING);
        }catch(UnsupportedEncodingException uee1){
            errMsg = "InputStreamReader could not be obtained using preferred encoding: "+ PREFERRED_ENCODING +". Error: "+uee1.getMessage();
            logger.error(errMsg, uee1);

            try{
                return new InputStreamReader(is, PREFERRED_ENCODING);
            }catch(UnsupportedEncodingException uee2){
                errMsg = "InputStreamReader could not be obtained using system default encoding: "+DEFAULT_ENCODING+". Error: "+uee2.getMessage();
                logger.error(errMsg, uee2);
                throw new UnsupportedEncodingException(errMsg);
            }finally{
                try{
                    is.close();
                }catch(IOException e){
                    logger.error("Error closing InputStream. ", e);
                }
            }
        }
    }

    /**
     * Returns a BufferedReader using the preferred encoding for the specified InputStream.
     * @param is
     * @return
     * @throws UnsupportedEncodingException
     */
    public static BufferedReader getBufferedReader(InputStream is) throws UnsupportedEncodingException {

        String errMsg = "";
        try{

            // Decoding happens lazily as lines are read, so malformed input shows up later, not
            // during this call.
            return new BufferedReader(new InputStreamReader(is, PREFERRED_ENCODING));
        }catch(UnsupportedEncodingException uee1){
            errMsg = "Buffered reader could not be obtained using preferred encoding: "+ PREFERRED_ENCODING +". Error: "+uee1.getMessage();
            logger.error(errMsg, uee1);

            try{
                // The fallback decodes with the platform charset, which can give different
                // characters than UTF-8 for any byte above 0x7F.
                return new BufferedReader(new InputStreamReader(is, DEFAULT_ENCODING));
            }catch(UnsupportedEncodingException uee2){
                errMsg = "Buffered reader could not be obtained using system default encoding: "+DEFAULT_ENCODING+". Error: "+uee2.getMessage();
                logger.error(errMsg, uee2);
                throw new UnsupportedEncodingException(errMsg);
            }
        }
    }
}
