/*
 * Stand-in for the content engine's mail API; see README.md.
 */
package neo.xredsys.email;

import javax.mail.Message;

/**
 * A mail to send: the message and its subject.
 */
public class EmailEvent {

    private String mSubject;

    private Message mMessage;

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String pSubject) {
        mSubject = pSubject;
    }

    public Message getMessage() {
        return mMessage;
    }

    public void setMessage(Message pMessage) {
        mMessage = pMessage;
    }
}
