/* Stand-in for IAIK's iaik.cms.IaikProvider (not served by any registry): the default SecurityProvider, doing everything
   with the JCE providers installed. The project's UniSecurityProvider/CAPISecurityProvider extend it. */
package iaik.cms;

public class IaikProvider extends SecurityProvider {
    public IaikProvider() {
    }
}
