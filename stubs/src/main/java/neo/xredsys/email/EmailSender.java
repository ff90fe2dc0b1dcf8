/*
 * Stand-in for the content engine's mail API; see README.md.
 */
package neo.xredsys.email;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Sends mail: the global component <code>/neo/io/services/MailSender</code>. In place of a mail
 * server it writes each message, as an <code>.eml</code> file, into its pickup directory (key
 * <code>pickupDirectory</code>). <code>mailHost</code> (default localhost) and
 * <code>protocol</code> (default smtp) tell senders how the mail would go.
 */
public class EmailSender {

    private final Logger mLogger = Logger.getLogger(getClass());

    private String mMailHost = "localhost";

    private String mProtocol = "smtp";

    private File mPickupDirectory;

    public String getMailHost() {
        return mMailHost;
    }

    public void setMailHost(String pMailHost) {
        mMailHost = pMailHost;
    }

    public String getProtocol() {
        return mProtocol;
    }

    public void setProtocol(String pProtocol) {
        mProtocol = pProtocol;
    }

    public void setPickupDirectory(String pPickupDirectory) {
        mPickupDirectory = new File(pPickupDirectory);
    }

    /**
     * Puts the event's subject on its message and writes the message into the pickup directory.
     */
    public void sendMessage(EmailEvent pEvent) throws MessagingException, IOException {
        if (mPickupDirectory == null) {
            throw new IllegalStateException("No pickup directory configured");
        }
        Message message = pEvent.getMessage();
        message.setSubject(pEvent.getSubject());
        message.setSentDate(new Date());
        message.saveChanges();
        mPickupDirectory.mkdirs();
        // written under a temporary name first, so the directory only ever shows whole .eml files
        File part = File.createTempFile("mail-", ".part", mPickupDirectory);
        OutputStream out = new FileOutputStream(part);
        try {
            message.writeTo(out);
        } finally {
            out.close();
        }
        File file = new File(mPickupDirectory, part.getName().replaceFirst("\\.part$", ".eml"));
        if (!part.renameTo(file)) {
            throw new IOException("Can't rename " + part + " to " + file);
        }
        mLogger.info("Mail '" + pEvent.getSubject() + "' to " + mMailHost + " by " + mProtocol + " written to " + file);
    }
}
