package plist;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PlistParser {
    /**
     * Parses a plist whose root is a dictionary; throws on anything else.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parse(String plist) throws Exception {
        NSDictionary root = (NSDictionary) PropertyListParser.parse(plist.getBytes(StandardCharsets.UTF_8));
        return (Map<String, Object>) root.toJavaObject();
    }
}
