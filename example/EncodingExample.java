import java.io.BufferedReader;
import java.io.BufferedWriter;

import org.apache.log4j.BasicConfigurator;

import com.norvovia.common.encoding.EncodingUtils;

/**
 * Example: encodes a text as UTF-8, decodes it back, writes it to a file and reads it again.
 * Usage: java EncodingExample.java TEXT FILE
 */
public class EncodingExample {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        String text = args[0];
        String fileName = args[1];

        byte[] bytes = EncodingUtils.getBytes(text);
        System.out.println("characters: " + text.length() + ", UTF-8 bytes: " + bytes.length);
        System.out.println("decoded: " + EncodingUtils.getString(bytes));

        try (BufferedWriter writer = EncodingUtils.getBufferedWriterForFile(fileName)) {
            writer.write(text);
            writer.newLine();
        } catch (RuntimeException e) {
            System.out.println("could not write: " + e.getMessage());
            return;
        }
        try (BufferedReader reader = EncodingUtils.getBufferedReaderForFile(fileName)) {
            System.out.println("read back from " + fileName + ": " + reader.readLine());
        }
    }
}
