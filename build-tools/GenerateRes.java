/*
 * Reads every string element of a strings.xml, undoes its escapes, and in one pass writes two
 * matching outputs: a table with one "string|key|base64" line per string, and a Kotlin file with
 * one lazy Res.string accessor per key. Each accessor records the table path plus the byte offset
 * and length of its own line, so the reader can jump straight to it. A single running offset ties
 * the two outputs together, so lines must be appended in the same order their accessors are
 * generated.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Build step: turns src/main/composeResources/values/strings.xml into the string table the Compose
 * resource reader loads (one "string|key|base64" line per string) and into the Res accessors of
 * package chat.noko.shared.resources that point at each line's byte range.
 * Usage: java GenerateRes.java <strings.xml> <kotlin-out-dir> <resources-out-dir>
 */
public class GenerateRes {
    public static void main(String[] args) throws Exception {
        String pkg = "chat.noko.shared.resources";
        // This relative path is both where the table is written under the resources folder and the
        // path written into every accessor, so the two always agree.
        String table = "composeResources/" + pkg + "/values/strings.commonMain.cvr";
        NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(args[0])).getElementsByTagName("string");
        StringBuilder cvr = new StringBuilder();
        StringBuilder kt = new StringBuilder("@file:OptIn(InternalResourceApi::class)\n\npackage " + pkg + "\n\n"
            + "import org.jetbrains.compose.resources.InternalResourceApi\n"
            + "import org.jetbrains.compose.resources.ResourceItem\n"
            + "import org.jetbrains.compose.resources.StringResource\n\n"
            + "object Res {\n    object string\n}\n\n");
        long offset = 0;
        for (int i = 0; i < strings.getLength(); i++) {
            Element e = (Element) strings.item(i);
            String key = e.getAttribute("name");
            // Backslash escapes for quotes and newlines are undone before encoding; because the
            // value is then base64-encoded, real newlines in it cannot break the
            // one-line-per-string layout.
            String value = e.getTextContent().replace("\\'", "'").replace("\\\"", "\"").replace("\\n", "\n");
            String line = "string|" + key + "|" + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
            // The size is counted in UTF-8 bytes, not chars, because the reader seeks by byte; the
            // key part of the line may hold non-ASCII characters.
            long size = line.getBytes(StandardCharsets.UTF_8).length;
            kt.append("val Res.string.").append(key).append(": StringResource by lazy {\n    StringResource(\"string:")
                .append(key).append("\", \"").append(key).append("\", setOf(ResourceItem(setOf(), \"").append(table)
                .append("\", ").append(offset).append(", ").append(size).append(")))\n}\n\n");
            cvr.append(line).append('\n');
            // Adds one for the newline after each line; e.g. a first line of 20 bytes at offset 0
            // puts the second line at offset 21.
            offset += size + 1;
        }
        File ktFile = new File(args[1], pkg.replace('.', '/') + "/Res.kt");
        File cvrFile = new File(args[2], table);
        ktFile.getParentFile().mkdirs();
        cvrFile.getParentFile().mkdirs();
        Files.writeString(ktFile.toPath(), kt.toString());
        Files.writeString(cvrFile.toPath(), cvr.toString());
    }
}
