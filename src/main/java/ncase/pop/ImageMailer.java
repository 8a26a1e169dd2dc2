package ncase.pop;

import java.util.Properties;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import ncase.util.DicomFile;
import ncase.util.EmailDataDestination;

/**
 * Mails a DICOM file, as a part-10 attachment, by SMTP to the host, port, sender and recipients of
 * an e-mail destination; it logs in when the destination names a user.
 */
public class ImageMailer
{
    private EmailDataDestination dest;

    public ImageMailer(EmailDataDestination dest)
    {
        this.dest = dest;
    }

    /** Sends the file in one message whose subject is mailId. */
    public void send(DicomFile file, String mailId) throws Exception
    {
        MimeMessage msg = createMessage();
        String[] to = dest.getToAddresses();
        for (int i = 0; i < to.length; i++)
            msg.addRecipient(Message.RecipientType.TO, new InternetAddress(to[i]));
        msg.setSubject(mailId);
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(file.serializeIOD(true), "application/dicom")));
        part.setFileName(file.getString("[0x0008][0x0018]", mailId).trim() + ".dcm");
        msg.setContent(new MimeMultipart(part));
        send(msg);
    }

    /** A message from the destination's sender, in a session on its SMTP host. */
    public MimeMessage createMessage() throws MessagingException
    {
        Properties p = new Properties();
        p.put("mail.smtp.host", dest.getHost());
        p.put("mail.smtp.port", "" + dest.getPort());
        p.put("mail.smtp.connectiontimeout", "" + dest.getTimeOut());
        p.put("mail.smtp.timeout", "" + dest.getTimeOut());
        p.put("mail.smtp.ehlo", "" + dest.isEsmtp());
        boolean auth = dest.getUser() != null;
        p.put("mail.smtp.auth", "" + auth);
        if (auth && dest.getAuthType().length() > 0)
            p.put("mail.smtp.auth.mechanisms", dest.getAuthType());

        MimeMessage msg = new MimeMessage(Session.getInstance(p));
        msg.setFrom(new InternetAddress(dest.getFromAddress()));
        return msg;
    }

    /** Sends the message, logged in when the destination names a user. */
    public void send(Message msg) throws MessagingException
    {
        if (dest.getUser() != null)
            Transport.send(msg, dest.getUser(), dest.getPassword());
        else
            Transport.send(msg);
    }
}
