package de.ixralio.checkin.datacollector.mail;

import android.content.Context;

import de.ixralio.checkin.datacollector.util.Settings;

import java.io.File;
import java.io.IOException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one mail through the SMTP settings stored on the e-mail tab, from and to the stored
 * address. Blocking network call, so it must not run on the main thread.
 */
public class Mail {
    private final Context context;
    private final Settings settings;

    public Mail(Context context) {
        this.context = context.getApplicationContext();
        this.settings = new Settings(this.context);
    }

    /**
     * The body is followed by a line with the device id; the file is attached when it is given and
     * exists. True once the server took the mail.
     */
    public boolean sendMail(String subject, String body, File attachment, String deviceId) {
        final Session session = new TestConfig(context, settings.getEmail(), settings.getEmailCC(), settings.getServer(),
                settings.getPort(), settings.getStartTls(), settings.getSslTls(), settings.getUsername(), settings.getPassword()).getSession();

        try {
            final Message message = new MimeMessage(session);
            message.setFrom(new InternetAddress(settings.getEmail()));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(settings.getEmail()));
            if (settings.getEmailCC() != null && !settings.getEmailCC().isEmpty()) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(settings.getEmailCC()));
            }
            message.setSubject(subject);

            final MimeBodyPart text = new MimeBodyPart();
            text.setText(body + "\n" + deviceId);
            final Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(text);
            if (attachment != null && attachment.exists()) {
                final MimeBodyPart file = new MimeBodyPart();
                file.attachFile(attachment);
                multipart.addBodyPart(file);
            }
            message.setContent(multipart);

            Transport.send(message);
        } catch (MessagingException | IOException e) {
            return false;
        }
        return true;
    }
}
