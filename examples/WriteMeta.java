// The runtime's part for AppMeta.write: makes the metadata directory, then has AppMeta fill it.
//   java -cp target/torsania-tools.jar examples/WriteMeta.java <apk> <dir>
import com.torsania.tools.AppMeta;

import java.nio.file.Files;
import java.nio.file.Path;

public class WriteMeta {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: WriteMeta <apk> <dir>");
            System.exit(2);
        }
        Files.createDirectories(Path.of(args[1]));
        AppMeta.write(args[0], args[1]);
    }
}
