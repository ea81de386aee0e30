package pl.pelritec.procertum.smime;

import java.util.List;
import java.util.Properties;

/**
 * Domyœlna implementacja {@linkplain SMimeGenerationParams}.
 */
public class DefaultSMimeGenerationParams implements SMimeGenerationParams {

	/** Domyœlny temat wiadomoœci - podpisywanie
	 */
	public final static String DEFAULT_SUBJECT = "Urz\u0119dowe po\u015bwiadczenie odbioru";
	
	/**
	 * Domyœlny type zawartoœci wiadomoœci
	 */
	public final static String DEFAULT_CONTENT_TYPE = "text/plain";

	/**
	 * Treœæ wiadomoœci S/MIME
	 */
	private String text;

	/** 
	 * Nadawca wiadomoœci.
	 */
	private String sender;

	/** 
	 * Temat wiadomoœci
	 */
	private String subject;
	
	/**
	 * Adresat wiadomoœci.
	 */
	private String recipient;
	
	/** Content type wiadomoœci S/MIME.
	 */
	private String contentType = "text/plain";
	
	/**
	 * Za³¹czniki wiadomoœci.
	 */
	private List<Attachment> attachments;

	/**
	 * Konstruktor domyœlny
	 * @param text
	 * @param recipient
	 */
	public DefaultSMimeGenerationParams(String text, String recipient) {
		this(text, recipient, null, DEFAULT_SUBJECT);
	}

	/**
	 * Konstruktor domyœlny
	 * @param text
	 * @param recipient
	 * @param sender
	 */
	public DefaultSMimeGenerationParams(String text, String recipient, String sender) {
		this(text, recipient, sender, DEFAULT_SUBJECT);
	}

	/**
	 * Konstruktor domyœlny.
	 *
	 * @param text treœæ wiadomoœci S/MIME
	 * @param recipient adresat wiadomoœci S/MIME (niepusty)
	 * @param sender nadawca wiadomoœci S/MIME (mo¿e byæ pusty)
	 * @param subject temat wiadomoœci S/MIME (mo¿e byæ pusty, domyœlnie DEFAULT_SUBJECT)
	 */
	public DefaultSMimeGenerationParams(String text, String recipient, String sender, String subject) {
		if (null == text)
			throw new IllegalArgumentException("text is null");
		this.text = text;

		if (null == recipient)
			throw new IllegalArgumentException("recipient is null");
		this.recipient = recipient;
		
		this.sender = sender;
		
        if (null == subject)
        	this.subject = DEFAULT_SUBJECT;
        else 
        	this.subject = subject;
	}

	/**
	 * Konstruktor udostêpniaj¹cy mo¿liwosc konfiguracji przez Properties. Klucze w properties:
	 * <ol>
	 * <li> text </li>
	 * <li> sender </li>
	 * <li> recipient </li>
	 * <li> subject </li>
	 * </ol>
	 * @param props
	 */
	public DefaultSMimeGenerationParams(Properties props) {
		this.text = props.getProperty("text");
		if (null == this.text)
			throw new IllegalArgumentException("text is not set");

		this.sender = props.getProperty("sender");

		this.recipient = props.getProperty("recipient");

		if (null == this.recipient)
			throw new IllegalArgumentException("recipient is not set");

        this.subject = props.getProperty("subject");
        
        if (null == this.subject)
        	this.subject = DEFAULT_SUBJECT;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.SMimeGenerationParams#getSender()
	 */
	@Override
	public String getSender() {
		return this.sender;
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.SMimeGenerationParams#getSubject()
	 */
	@Override
	public String getSubject() {
		return this.subject;
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.SMimeGenerationParams#setSender(java.lang.String)
	 */
	@Override
	public void setSender(String sender) {
		this.sender = sender;
	}
	
	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.SMimeGenerationParams#setSubject(java.lang.String)
	 */
	@Override
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.SMimeGenerationParams#getRecipient()
	 */
	@Override
	public String getRecipient() {
		return this.recipient;
	}
	
	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.SMimeGenerationParams#setRecipient(java.lang.String)
	 */
	@Override
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.SMimeGenerationParams#getAttachments()
	 */
	@Override
	public List<Attachment> getAttachments() {
		return this.attachments;
	}	

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.SMimeGenerationParams#setAttachments(java.util.List)
	 */
	@Override
	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}
	
	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.SMimeGenerationParams#getText()
	 */
	@Override
	public String getText() {
		return this.text;
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.SMimeGenerationParams#setText(java.lang.String)
	 */
	@Override
	public void setText(String text) {
		this.text = text;
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.SMimeGenerationParams#getContentType()
	 */
	@Override
	public String getContentType() {
		return this.contentType;
	}

	/*
	 * (non-Javadoc)
	 * @see pl.pelritec.procertum.smime.SMimeGenerationParams#setContentType(java.lang.String)
	 */
	@Override
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

}
