package pl.pelritec.swing.system;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import pl.pelritec.swing.Dialogs;

/**
 * Wysylanie plikow poczta przez domyslny program pocztowy systemu (java.awt.Desktop): nowa
 * wiadomosc z plikami jako zalacznikami (parametr attachment adresu mailto) i ich lista w tresci.
 */
public class MailSender {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /** Czy system pozwala otworzyc nowa wiadomosc w programie pocztowym. */
    public boolean isSupported() {
        return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL);
    }

    /** Otwiera nowa wiadomosc z podanymi plikami; blad pokazywany jest uzytkownikowi. */
    public void mail(String[] attachments) {
        try {
            Desktop.getDesktop().mail(mailto(attachments));
        } catch (URISyntaxException e) {
            Dialogs.getInstance().showErrorDialog(bundle.getString("MailSender.error"), e);
        } catch (IOException e) {
            Dialogs.getInstance().showErrorDialog(bundle.getString("MailSender.error"), e);
        }
    }

    /** Adres mailto wiadomosci; wartosci parametrow sa kodowane, wiec "&" w nazwie pliku go nie dzieli. */
    URI mailto(String[] attachments) throws URISyntaxException {
        StringBuilder query = new StringBuilder("subject=").append(encode(bundle.getString("MailSender.subject")));
        StringBuilder body = new StringBuilder();
        for (String path : attachments) {
            body.append(new File(path).getName()).append("\r\n");
            query.append("&attachment=").append(encode(path));
        }
        query.append("&body=").append(encode(body.toString()));
        return new URI("mailto:?" + query);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
