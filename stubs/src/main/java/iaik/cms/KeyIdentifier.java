/* Stand-in for IAIK's iaik.cms.KeyIdentifier (not served by any registry): identifies a recipient's or signer's key. */
package iaik.cms;

public interface KeyIdentifier {
}
