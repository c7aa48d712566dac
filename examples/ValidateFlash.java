import com.rennemex.QLUtils.FlashValidation;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Validates a flash image file for an adapter, as a host program does. Run against the built
 * classes:
 *
 *   java -cp target/classes examples/ValidateFlash.java <image file> <subsystem vendor id>
 *        <subsystem device id> [protocol type] [chip revision]
 *
 * Ids are hex like 0x1077; protocol type 1 FC, 2 Ethernet, 4 iSCSI (default 1); chip revision
 * default 0. Prints validateImage(), getImageVersion() and the last error on their own lines.
 */
public class ValidateFlash
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.err.println("usage: ValidateFlash <image file> <subsystem vendor id> <subsystem device id>"
                               + " [protocol type] [chip revision]");
            // Exit code 2 means too few arguments. No file is read in that case.
            System.exit(2);
        }
        byte[] image = Files.readAllBytes(Paths.get(args[0]));
        // Integer.decode takes 0x-prefixed hex, plain decimal, or a leading 0 for octal. A
        // malformed id throws NumberFormatException and ends the run.
        int subsystemVendorId = Integer.decode(args[1]);
        int subsystemDeviceId = Integer.decode(args[2]);
        int protocolType = args.length > 3 ? Integer.decode(args[3]) : 1;
        int chipRevision = args.length > 4 ? Integer.decode(args[4]) : 0;

        FlashValidation validation = new FlashValidation(0, "", protocolType, 0, chipRevision,
                                                         subsystemDeviceId, subsystemVendorId, image);
        boolean valid = validation.validateImage();
        String lastError = validation.getLastError();
        String version = validation.getImageVersion();

        // The three lines are printed in this fixed order. ExampleTest reads only the last three
        // lines of output, so anything printed earlier does not disturb it.
        System.out.println(valid);
        System.out.println(version);
        System.out.println(lastError);
    }
}
