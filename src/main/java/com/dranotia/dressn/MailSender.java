package com.dranotia.dressn;

import android.util.Log;

import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends a plain-text mail over SMTP, authenticated with the given account. The server is the one named
 * by the mail.smtp.host and mail.smtp.port system properties.
 */
public class MailSender extends Authenticator {
    private final String mUser;
    private final String mPassword;
    private final Session mSession;

    public MailSender(String user, String password) {
        mUser = user;
        mPassword = password;
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", System.getProperty("mail.smtp.host", "smtp.mail.example"));
        props.setProperty("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
        props.setProperty("mail.smtp.auth", "true");
        mSession = Session.getInstance(props, this);
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(mUser, mPassword);
    }

    /** Builds the message here and sends it off the main thread; recipients are comma separated. */
    public void sendMail(String subject, String body, String sender, String recipients) throws MessagingException {
        final MimeMessage message = new MimeMessage(mSession);
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        new Thread() {
            @Override
            public void run() {
                try {
                    Transport.send(message);
                } catch (MessagingException e) {
                    Log.e("MailSender", "Sending failed", e);
                }
            }
        }.start();
    }
}
