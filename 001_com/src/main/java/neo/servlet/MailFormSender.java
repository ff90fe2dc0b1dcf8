package neo.servlet;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.URLDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import neo.nursery.GlobalBus;
import neo.util.StringUtil;
import neo.xredsys.email.EmailEvent;
import neo.xredsys.email.EmailSender;

import org.apache.commons.beanutils.DynaProperty;
import org.apache.log4j.Category;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;

/**
 * MailFormSender is an Action-class that sends Struts forms via e-mail. Context parameters of the
 * webapp set what a form may ask: <code>mailDomains</code>, the domains (comma separated) of the
 * sender and the recipients; <code>mailUrlBase</code>, how the URL of a page to mail starts; and
 * <code>mailAttachmentDirectory</code>, the webapp folder that attachments must be in. Without
 * them no mail, page or attachment is sent.
 */
public class MailFormSender extends DispatchAction {

	/** Logger */
	protected final Category LOGGER = Category.getInstance(getClass());

	/*
	 * Sends the form as mail in a separate thread and forwards to "success".
	 */
	public ActionForward sendFormAsMail(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response) throws Exception {

			(new MailSenderThread(
					"test",
					mapping,
					form,
					request,
					response))
					.start();

			return (mapping.findForward("success"));
	}
	// Mail sender thread
	private class MailSenderThread extends Thread {
		ActionMapping mapping = null;
		ActionForm form = null;
		HttpServletRequest request = null;
		HttpServletResponse response = null;
		public MailSenderThread(String name,
				ActionMapping mapping,
				ActionForm form,
				HttpServletRequest request,
				HttpServletResponse response)  {
				super(name);
				this.mapping = mapping;
				this.form = form;
				this.request = request;
				this.response = response;


		}
		public void run() {
			try {
				doSend(mapping, form, request, response);
			} catch (Exception e) {
				LOGGER.error("Exception while sending mail", e);
			}
		}
	}

	private void doSend(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("SendFormAsMail");
			}
			Object o;
			DynaActionForm dForm = (DynaActionForm) form;
			DynaProperty[] dpa = dForm.getDynaClass().getDynaProperties();

			for (int i = 0; i < dpa.length; i++) {
				o = dForm.get(dpa[i].getName());
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(dpa[i].toString());
					LOGGER.debug("value=" + o);
				}
			}
			EmailSender mailSender =
					(EmailSender) GlobalBus.lookupSafe("/neo/io/services/MailSender");

			Properties props = new Properties(System.getProperties());
			props.setProperty("mail.smtp.host", mailSender.getMailHost());
			props.setProperty(
					"mail.transport.protocol",
					mailSender.getProtocol());
			props.setProperty("mail.smtp.auth", "false");

			Session session = Session.getInstance(props, null);

			MimeMessage msg = new MimeMessage(session);

			msg.setHeader("Content-Type", "multipart/alternative");
			msg.setHeader("MIME-Version", "1.0");

			String mailType = getField("mailType", dForm);
			if (StringUtil.isEmpty(mailType)) {
				mailType = "text_html";
			}

			if (mailType.equals("text_plain")) {
				createPlainMsg(msg, dForm);
			} else if (mailType.equals("html_url")) {
				msg = createUrlMsg(msg, dForm);
			} else if (mailType.equals("html_mixed")) {
				msg = createMixedMsg(msg, dForm);
			} else {
				msg = createHtmlMsg(msg, dForm);
			}
			
			
			EmailEvent emailEvent = new EmailEvent();

			emailEvent.setSubject(getField("subject", dForm));

			InternetAddress addressFrom = new InternetAddress();

			InternetAddress[] recipients =
					allowed(InternetAddress.parse(getField("recipients", dForm)));
					msg.setRecipients(Message.RecipientType.TO, recipients);

			//if cc recipients is other than null or empty
			if (!StringUtil.isEmpty(getField("ccRecipients", dForm))) {
				InternetAddress addressCc = new InternetAddress();
				InternetAddress[] ccRecipients =
						allowed(InternetAddress.parse(
								getField("ccRecipients", dForm)));
				msg.setRecipients(Message.RecipientType.CC, ccRecipients);
			}

			//if bcc rectipients is other than null or empty
			if (!StringUtil.isEmpty(getField("bccRecipients", dForm))) {
				InternetAddress addressBCc = new InternetAddress();
				InternetAddress[] bccRecipients =
						allowed(InternetAddress.parse(
								getField("bccRecipients", dForm)));
				msg.setRecipients(Message.RecipientType.BCC, bccRecipients);
			}

			if (!StringUtil.isEmpty(getField("sender", dForm))) {
				InternetAddress sender = allowed(new InternetAddress[] {
						new InternetAddress(getField("sender", dForm))})[0];

			msg.setFrom(sender);
			}

			//set the message
			emailEvent.setMessage(msg);

			//send the message
			mailSender.sendMessage(emailEvent);

	}

	private void createPlainMsg(MimeMessage m, DynaActionForm dForm) {
		try {
			m.setHeader("Content-Type", "text/plain");
			m.setHeader("Content-Transfer-Encoding", "8bit");
			m.setText(getField("plainContent", dForm));

		} catch (MessagingException e) {
			LOGGER.error("MessagingException while creating plain text mail", e);
		} catch (Exception e) {
			LOGGER.error("Exception while creating plain text mail", e);
		}
	}

	private MimeMessage createUrlMsg(MimeMessage m, DynaActionForm dForm) {

		MimeBodyPart mbp;
		MimeBodyPart mbp2;
		URL url;
		URLDataSource uds;
		DataHandler dh;

		// Create url msg
		try {

			Multipart alternativeMp = new MimeMultipart("alternative");

			// if plain content is not null
			if (getField("plainContent", dForm) != null) {

				//String text content
				mbp = new MimeBodyPart();
				if (getField("plainContent", dForm) != null) {
					mbp.setHeader(
							"Content-Transfer-Encoding",
							"8bit");
					mbp.setContent(getField("plainContent", dForm),
							"text/plain");
					alternativeMp.addBodyPart(mbp);
				}
				//for url
				if (!StringUtil.isEmpty(getField("url", dForm))) {
					mbp2 = new MimeBodyPart();
					mbp2.addHeaderLine("Content-Type: text/html");
					mbp2.addHeaderLine("Content-Transfer-Encoding: quoted-printable");
					// Create the URL
					url = null;

					try {
						url = allowedUrl(getField("url", dForm));
					} catch (MalformedURLException e) {
						LOGGER.error(
								"MalformedURLException while creating URL-object",
								e);
					} catch (Exception e) {
						LOGGER.error(
								"Exception while creating URL-object",
								e);
					}
					// URL data source
					uds = new URLDataSource(url);
					// Create the data handler
					dh = new DataHandler(uds);
					// Put the handler into the body part
					mbp2.setDataHandler(dh);
					// Add the body part to the multipart, when the URL was taken
					if (url != null) {
						alternativeMp.addBodyPart(mbp2);
					}
				}
				// Put the multipart into the message
				m.setContent(alternativeMp);
			}

		} catch (MessagingException e) {
			LOGGER.error(
					"MessagingException while creating Urlmsg-type mail",
					e);
		} catch (Exception e) {
			LOGGER.error("Exception while creating Urlmsg-type mail", e);
		}

		return m;
	}

	private MimeMessage createMixedMsg(MimeMessage m, DynaActionForm dForm) {

		MimeBodyPart mbp;
		MimeBodyPart mbp2;
		URL url;
		URLDataSource uds;
		DataHandler dh;
		FileDataSource[] fds = null;

		Vector att = new Vector();
		Vector fn = new Vector();

		try {

			Multipart alternativeMp = new MimeMultipart("alternative");


			// if plain content is not null
			if (getField("plainContent", dForm) != null) {

				//String text content
				mbp = new MimeBodyPart();
				if (getField("plainContent", dForm) != null) {
					mbp.setHeader(
							"Content-Transfer-Encoding",
							"8bit");
					mbp.setContent(getField("plainContent", dForm),
							"text/plain");
					alternativeMp.addBodyPart(mbp);
				}
				//for url
				if (!StringUtil.isEmpty(getField("url", dForm))) {
					mbp2 = new MimeBodyPart();
					mbp2.addHeaderLine("Content-Type: text/html");
					mbp2.addHeaderLine("Content-Transfer-Encoding: quoted-printable");
					// Create the URL
					url = null;

					try {
						url = allowedUrl(getField("url", dForm));
					} catch (MalformedURLException e) {
						LOGGER.error(
								"MalformedURLException while creating URL-object",
								e);
					} catch (Exception e) {
						LOGGER.error(
								"Exception while creating URL-object",
								e);
					}
					// URL data source
					uds = new URLDataSource(url);
					// Create the data handler
					dh = new DataHandler(uds);
					// Put the handler into the body part
					mbp2.setDataHandler(dh);
					// Add the body part to the multipart, when the URL was taken
					if (url != null) {
						alternativeMp.addBodyPart(mbp2);
					}
				}

				Multipart relatedMp = new MimeMultipart("related");
				MimeBodyPart mainBody = new MimeBodyPart();
				mainBody.setContent(alternativeMp);
				relatedMp.addBodyPart(mainBody);

				if (!StringUtil.isEmpty(getField("attachments", dForm))) {

					StringTokenizer st =
							new StringTokenizer(
									getField("attachments", dForm),
									",");
					String currentToken = null;

					try {
						//if there is more than attchment
						if (st.countTokens() > 1) {
							while (st.hasMoreTokens()) {
								currentToken = st.nextToken();
								att.addElement(currentToken);
								fn.addElement(
										(new File(currentToken))
												.getName());
							}
						} else {
							//if there is only one attachment
							att.addElement(getField("attachments", dForm));
							fn.addElement(
									(new File(
											getField("attachments",
													dForm)))
											.getName());
						}

					} catch (NullPointerException e) {
						LOGGER.error("NullPointerException while creating attachments", e);
					} catch (Exception e) {
						LOGGER.error("Exception while creating attachments", e);
					}
					if ((att != null) && (att.size() > 0)
							&& (att.firstElement() != null)) {
						MimeBodyPart[] atts =
								new MimeBodyPart[att.size()];
						fds =
								new FileDataSource[att.size()];

						for (int counter = 0; counter < att.size();
								counter++) {
							File file = attachment((String) att.elementAt(counter));
							if (file == null) {
								LOGGER.error("Attachment not in the mailAttachmentDirectory: " + att.elementAt(counter));
								continue;
							}
							atts[counter] = new MimeBodyPart();
							atts[counter].addHeaderLine(
									"Content-ID: attach"
											+ counter);
							atts[counter].addHeaderLine(
									"Content-Transfer-Encoding:base64");
							atts[counter].setDisposition("inline");
							fds[counter] =
									new FileDataSource(file);
							atts[counter].setDataHandler(
									new DataHandler(fds[counter]));
							atts[counter].setFileName(
									(String) fn.elementAt(
											counter));
							relatedMp.addBodyPart(atts[counter]);
						}
					}
				}

				// Put the multipart into the message
				m.setContent(relatedMp);
			}
		} catch (MessagingException e) {
			LOGGER.error(
					"MessagingException while creating Mixedmsg-type mail",
					e);
		} catch (Exception e) {
			LOGGER.error("Exception while creating Mixedmsg-type mail", e);
		}
		return m;
	}

	private MimeMessage createHtmlMsg(MimeMessage m, DynaActionForm dForm) {

		MimeBodyPart mbp1;
		MimeBodyPart mbp2;
		MimeMultipart mp;

		// Create alternative msg
		try {
			mp = new MimeMultipart("alternative");
			mbp1 = new MimeBodyPart(); //plain text
			// if plain content is not null
			if (getField("plainContent", dForm) != null) {
				mbp1.setHeader("Content-Transfer-Encoding", "8bit");
				mbp1.setContent(getField("plainContent", dForm), "text/plain");
				mp.addBodyPart(mbp1);
			}

			mbp2 = new MimeBodyPart(); //html text
			// if html content is not null
			if (getField("htmlContent", dForm) != null) {
				mbp2.setHeader("Content-Transfer-Encoding", "quoted-printable");
				mbp2.setContent(getField("htmlContent", dForm), "text/html");
				mp.addBodyPart(mbp2);
			}

			m.setContent(mp);

		} catch (MessagingException e) {
			LOGGER.error(
				"MessagingException while creating Htmlmsg-type mail",
				e);
		} catch (Exception e) {
			LOGGER.error("Exception while creating Htmlmsg-type mail", e);
		}

		return m;
	}

	/**
	 * Returns the addresses when each is of a domain that the context parameter mailDomains lists.
	 */
	private InternetAddress[] allowed(InternetAddress[] pAddresses) throws AddressException {
		String domains = getServlet().getServletContext().getInitParameter("mailDomains");
		for (int i = 0; i < pAddresses.length; i++) {
			String address = pAddresses[i].getAddress();
			if (domains == null || ("," + domains.replaceAll("\\s", "") + ",").toLowerCase().indexOf(
					"," + address.substring(address.indexOf('@') + 1).toLowerCase() + ",") == -1) {
				throw new AddressException("Not of the mailDomains " + domains, address);
			}
		}
		return pAddresses;
	}

	/**
	 * Returns the URL when it starts with the context parameter mailUrlBase.
	 */
	private URL allowedUrl(String pUrl) throws MalformedURLException {
		String base = getServlet().getServletContext().getInitParameter("mailUrlBase");
		if (base == null || !pUrl.startsWith(base)) {
			throw new MalformedURLException(pUrl + " does not start with the mailUrlBase " + base);
		}
		return new URL(pUrl);
	}

	/**
	 * Returns the file of that path, absolute or in the webapp folder of the context parameter
	 * mailAttachmentDirectory, or null when there is no such folder or the path leads out of it.
	 */
	private File attachment(String pName) throws IOException {
		String directory = getServlet().getServletContext().getInitParameter("mailAttachmentDirectory");
		String path = directory == null ? null : getServlet().getServletContext().getRealPath(directory);
		if (path == null) {
			return null;
		}
		File file = new File(pName).isAbsolute() ? new File(pName) : new File(path, pName);
		return file.getCanonicalPath().startsWith(new File(path).getCanonicalPath() + File.separator) ? file : null;
	}

	private String getField(
			String field,
			DynaActionForm dForm) {
		Object o = null;

		try {
			o = dForm.get(field);
		} catch (IllegalArgumentException e) {
			LOGGER.debug(e.getMessage());
		}
		if (o != null) {
			return o.toString();
		} else {
			return "";
		}
	}

}
