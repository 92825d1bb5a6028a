/*
 * Holds SMTP settings from the caller and checks them by sending one real message. testConfig
 * builds a session from getSession and sends a note from the configured address to itself, with an
 * optional CC. The port defaults to 587 with STARTTLS on and implicit SSL off. The three
 * constructors differ only in how many of these defaults they replace. Nothing is cached, so each
 * call builds a new session.
 */
package de.ixralio.checkin.datacollector.mail;

import android.content.Context;

import de.ixralio.checkin.datacollector.R;

import java.util.Locale;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class TestConfig
{
    private final Context context;

    private final String email;
    private final String email_cc;
    private final String server;
    private final String username;
    private final String password;
    /**
     * These defaults are kept by the shorter constructors: port 587 with STARTTLS, and implicit
     * SSL off.
     */
    private String port = "587";
    private boolean starttls = true;
    private boolean ssltls = false;

    public TestConfig(Context context, String email, String email_cc, String server, String username,
            String password) {
        this.context = context;
        this.email = email;
        this.email_cc = email_cc;
        this.server = server;
        this.username = username;
        this.password = password;
    }

    public TestConfig(Context context, String email, String email_cc, String server, String port,
            String username, String password) {
        this.context = context;
        this.email = email;
        this.email_cc = email_cc;
        this.server = server;
        this.username = username;
        this.password = password;

        this.port = port;
    }

    public TestConfig(Context context, String email, String email_cc, String server, String port, boolean starttls, boolean ssltls,
            String username, String password) {
        this.context = context;
        this.email = email;
        this.email_cc = email_cc;
        this.server = server;
        this.username = username;
        this.password = password;

        this.port = port;
        this.starttls = starttls;
        this.ssltls = ssltls;
    }

    /**
     * Returns true only when Transport.send completes. Any MessagingException, from a bad address,
     * a failed connection or a rejected login, gives false and the cause is discarded. The body is
     * the test_email string formatted with the app name as its argument.
     */
    public boolean testConfig() {
        Session session = getSession();

        try {
            Message message = new MimeMessage(session);

            message.setFrom(new InternetAddress(this.email));
            // The same address is both sender and recipient, so a working setup delivers the test
            // to its own inbox. For recipients, parse also accepts a comma-separated list.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(this.email));

            if(this.email_cc != null && !this.email_cc.isEmpty()) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(this.email_cc));
            }

            message.setSubject(this.context.getString(R.string.app_name));
            message.setText(String.format(Locale.getDefault(), this.context.getString(R.string.test_email), this.context.getString(R.string.app_name)));

            Transport.send(message);
        } catch (MessagingException e) {
            return false;
        }

        return true;
    }

    /**
     * The SMTP session for these settings; Mail sends through it too.
     */
    Session getSession() {
        Properties props = new Properties();
        props.put("mail.smtp.auth", "true");
        // Login is always required; the username and password come from the Authenticator below.
        props.put("mail.smtp.starttls.enable", (!this.starttls) ? "false" : "true");
        props.put("mail.smtp.host", this.server);
        props.put("mail.smtp.port", this.port);

        // Implicit SSL sets the socket factory port to 465 whatever the port field holds, and the
        // port field still sets mail.smtp.port. Turning fallback off means no plain connection is
        // tried if SSL fails. Turning quitwait off means the client does not wait for the server's
        // reply to QUIT.
        if(ssltls) {
            props.put("mail.smtp.socketFactory.port", "465");
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.socketFactory.fallback", "false");
            props.setProperty("mail.smtp.quitwait", "false");
        }

        return Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password);
            }
        });
    }
}
