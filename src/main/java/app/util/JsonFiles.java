/*
 * Small file helpers: one parses a JSON string into a given class with Gson, and the other reads a
 * text file into one string.
 */
package app.util;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class JsonFiles {

    public static <T> T fromJson(String json, Class<T> clazz) {
        // A new Gson is built on every call, so callers share no state.
        Gson gson = new Gson();
        return gson.fromJson(json, clazz);
    }

    public static String readFileText(String filePath) {
        StringBuilder builder = new StringBuilder();
        File file = new File(filePath);
        // Lines are joined without their line breaks. On an IOException the trace is printed and
        // whatever was read so far is returned, which is an empty string if the file never opened.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String text;
            do {
                text= reader.readLine();
                if (text != null)
                builder.append(text);
            } while (text != null);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }
}
