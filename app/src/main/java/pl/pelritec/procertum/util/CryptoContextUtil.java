package pl.pelritec.procertum.util;

import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;

import java.security.Key;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CryptoContextUtil {

    /**
     * Rejestrowanie wszystkich atrybutów o nazwie Id występujących w
     * elemencie node -- należy to zrobić przed operacjami podpisywania
     * lub weryfikowania podpisu
     * @param cryptoContext kontekst kryptograficzny
     * @param contextNode element dla którego rejestrowane są id
     * (np. parentNode dla podpisywanych danych)
     */
    private static void registerId(DOMCryptoContext cryptoContext, Node contextNode) {

        // contextNode itself is added as well, so an Id on the root element is registered too.
        List<Node> nodes = DOMUtil.getAllChildNodes(contextNode);
        nodes.add(contextNode);

        for (Node node : nodes)
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element)node;
                // Only an attribute named exactly "Id" with no namespace is registered. Marking it
                // as an ID lets same-document "#id" references resolve during signing or
                // validation.
                if (e.hasAttribute("Id"))
                    cryptoContext.setIdAttributeNS(e, null, "Id");
            }

    }

    /**
     * Metoda tworzy DOMSignContext do podpisywania w oparciu o przekazany klucz i węzeł, do którego ma być dodany element obsługujący podpis.
     * Jeśli został przekazany węzeł 'register' (czyli executionPoint dla operacji podpisywania,
     * to zarejestrowane zostają wszystkie id-ki wystepujące weń.
     * @param appendTo węzeł, do którego ma być dodany element obsługujący podpis
     * @param withSign klucz do podpisywania
     * @param register element dla którego rejestrowane są id (czyli zazwyczaj ten, który jest podpisywany)
     * @return kontekst podpisywania
     */
    public static DOMSignContext createSignContext (Key withSign, Node appendTo, Node register) {

        DOMSignContext result = new DOMSignContext(withSign, appendTo);
        // With a null register, no Ids are registered, and "#id" references into the document may
        // then fail to resolve.
        if (null != register)
            registerId(result, register);

        return result;
    }

    /**
     * Metoda daje możliwość utworzenia counter sign context
     * @param extensionContext kontekst rozszerzeń tworzący counter sign context
     * @param counterSigner klucz kontrasygnaty
     * @param appendTo węzeł, do którego ma być dodany element obsługujący podpis
     * @param register element dla którego rejestrowane są id (może być null)
     * @return kontekst podpisywania kontrasygnaty
     */
    public static DOMSignContext createCounterSignContext (DOMExtensionContext extensionContext, Key counterSigner, Node appendTo, Node register) {

        // The key is wrapped in a singleton KeySelector, so every counter-signature operation uses
        // this one key.
        CounterSignatureImpl.DOMCounterSignContext context = extensionContext.createCounterSignContext(KeySelector.singletonKeySelector(counterSigner), appendTo);

        if (null != register)
            registerId(context, register);

        return context;
    }

    /**
     * Metoda tworzy DOMValidateContext do weryfikacji podpisu w oparciu o przekazany klucz i węzeł, z którego ma być wzięty element obsługujący podpis.
     * Jeśli został przekazany węzeł 'register' (czyli executionPoint dla operacji weryfikacji,
     * to zarejestrowane zostają wszystkie id-ki wystepujące weń.
     * @param leadToValidation węzeł z którego ma być wzięty element obsługujący podpis
     * @param withVerification klucz do weryfikowania podpisu
     * @param register element dla którego rejestrowane są id (czyli, np., drzewo dokumentu)
     * @return kontekst weryfikacji
     */
    public static DOMValidateContext createValidateContext (Key withVerification, Node leadToValidation, Node register) {

        DOMValidateContext result;

        // A null key falls back to a KeySelectorImpl instead of a fixed verification key.
        if (null == withVerification)
            result = new DOMValidateContext(new KeySelectorImpl(), leadToValidation);
        else
            result = new DOMValidateContext(withVerification, leadToValidation);

        if (null != register)
            registerId(result, register);

        return result;
    }


    /**
     * Unlike the other factories, register is passed on without a null check.
     */
    public static DOMExtensionContext createExtensionContext(Node register) {
        DOMExtensionContext result = new DOMExtensionContext();
        registerId(result, register);
        return result;
    }

}
