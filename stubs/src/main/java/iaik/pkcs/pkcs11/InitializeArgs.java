/* Stand-in for IAIK's iaik.pkcs.pkcs11.InitializeArgs (not served by any registry): arguments for
   Module.initialize; the project passes none (null), and the stand-in always asks for OS locking. */
package iaik.pkcs.pkcs11;

public class InitializeArgs {
}
