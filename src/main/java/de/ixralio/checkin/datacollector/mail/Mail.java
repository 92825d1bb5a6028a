package de.ixralio.checkin.datacollector.mail;

import android.content.Context;

import de.ixralio.checkin.datacollector.util.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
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
    private final Settings settings;

    public Mail(Context context) {
        this.settings = new Settings(context.getApplicationContext());
    }

    /**
     * The body is followed by a line with the device id; the file is attached when it is given and
     * exists. True once the server took the mail.
     */
    public boolean sendMail(String subject, String body, File attachment, String deviceId) {
        // The same SMTP properties as TestConfig.
        final Properties props = new Properties();
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", settings.getStartTls() ? "true" : "false");
        props.put("mail.smtp.host", settings.getServer());
        props.put("mail.smtp.port", settings.getPort());
        if (settings.getSslTls()) {
            props.put("mail.smtp.socketFactory.port", "465");
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
            props.setProperty("mail.smtp.quitwait", "false");
        }

        final Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(settings.getUsername(), settings.getPassword());
            }
        });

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
