/*
 * Keeps certificates as rows of one database table, holding an alias column, the Base64 text of
 * the certificate's encoded form, and the hex SHA-1 of that encoding. Driver, URL, credentials,
 * table and column names come from Properties, given to the constructor or read from the stream
 * passed to engineLoad. engineLoad must run before any other call because it opens the connection
 * every query uses. Each method builds its SQL from the configured names, binds values as
 * parameters and closes its statement and result set in finally. Most read methods log failures
 * and return an empty, null, false or -1 result instead of throwing.
 */
package pl.pelritec.procertum.security;

import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.Digest;
import pl.pelritec.procertum.util.HexUtil;

/**
 * KeyStore implementation that allows using JDBC connection as a source of certificates. Simple implementation - you must know what you are querying for :)
 * Let me put an example:
 *
 * <blockquote> <say-as>Store certificate:</say-as> <code>
 * // read certificate that you want to store in the store<br/>
 * X509Certificate cert = ...<br/>
 * // read alias that you want to assign to certificate. alias will be referenced as a string.<br/>
 * String alias = ...<br/>
 *
 * // description of the database in which you want to store certificate<br/>
 * Properties props = new Properties();<br/>
 * props.put("url", "jdbc:mysql://localhost:3306/test");<br/>
 * props.put("username", "dbuser");<br/>
 * props.put("password", "&lt;password&gt;");<br/>
 * props.put("driver", "com.mysql.jdbc.Driver");<br/>
 *
 * // what table and wich columns for certificate and alias<br/>
 * props.put("table", "pno_certs");<br/>
 * props.put("table.alias", "identity");<br/>
 * props.put("table.certificate", "cert");<br/>
 * props.put("table.certsha1", "hash");<br/>
 *
 * // open keystore<br/>
 * KeyStore ks = KeyStore.getInstance("DatabaseKeyStore");<br/>
 *
 * // store certificate<br/>
 * ks.setCertificateEntry(alias, cert);<br/>
 * </code> </blockquote>
 *
 * <blockquote> <say-as>Fetch certificate:</say-as> <code>
 * // description of the database on which you want to execute a query<br/>
 * Properties props = new Properties();<br/>
 * props.put("url", "jdbc:mysql://localhost:3306/test");<br/>
 * props.put("username", "dbuser");<br/>
 * props.put("password", "&lt;password&gt;");<br/>
 * props.put("driver", "com.mysql.jdbc.Driver");<br/>
 *
 * // what table and wich columns for certificate and alias<br/>
 * props.put("table", "pno_certs");<br/>
 * props.put("table.alias", "identity");<br/>
 * props.put("table.certificate", "cert");<br/>
 * props.put("table.certsha1", "hash");<br/>
 *
 * // open keystore <br/>
 * KeyStore ks = KeyStore.getInstance("DatabaseKeyStore");<br/>
 *
 * // obtain certificate<br/>
 * X509Certificate cert = ks.getCertificate(alias);<br/>
 * </code> </blockquote>
 */
class JDBCKeyStoreSpi extends KeyStoreSpi
{
    private static final Logger log = LoggerFactory.getLogger(JDBCKeyStoreSpi.class);

    /**
     * Opened by engineLoad and shared by every query; null until then.
     */
    private Connection con = null;
    private String driver = null;
    private String url = null;
    private String username = null;
    private String dbPassword = null;
    private String tableName = null;
    private String aliasColumnName = null;
    private String certificateColumnName = null;
    private String certSha1ColumnName = null;

    public JDBCKeyStoreSpi()
    {
    }

    public JDBCKeyStoreSpi(Properties props)
    {
        readProperties(props);
    }

    /**
     * Reads the keys driver, url, username, password, table, table.alias, table.certificate and
     * table.certsha1. A missing key sets its field to null, overwriting any earlier value.
     */
    private void readProperties(Properties properties)
    {
        driver = properties.getProperty("driver");
        url = properties.getProperty("url");
        username = properties.getProperty("username");
        dbPassword = properties.getProperty("password");
        tableName = properties.getProperty("table");

        aliasColumnName = properties.getProperty("table.alias");
        certificateColumnName = properties.getProperty("table.certificate");
        certSha1ColumnName = properties.getProperty("table.certsha1");
    }

    public Enumeration<String> engineAliases()
    {
        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = con.createStatement();
            // Table and column names are placed into the SQL text as configured; only values,
            // never names, can be bound as parameters.
            String sql = "SELECT " + aliasColumnName + " FROM " + tableName;
            log.debug(sql);

            rs = stmt.executeQuery(sql);
            Vector<String> aliases = new Vector<String>();
            while (rs.next())
            {
                // Each alias is trimmed, so a stored "abc  " is returned as "abc". A null alias in
                // any row throws here, and the catch then returns an empty enumeration for the
                // whole table.
                aliases.add(rs.getString(1).trim());
            }

            return aliases.elements();
        }
        catch (Exception e)
        {
            log.error("", e);
            // Any failure, including a connection not yet opened, yields an empty enumeration
            // rather than an exception.
            return new Vector<String>().elements();
        }
        finally
        {
            closeQuietly(rs);
            closeQuietly(stmt);
        }
    }

    public boolean engineContainsAlias(String alias)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            try
            {
                // Compares the argument untrimmed against the column, unlike the trimmed values
                // engineAliases returns.
                String sql = "SELECT " + aliasColumnName + " FROM " + tableName + " WHERE " + aliasColumnName + " = ?";
                log.debug(sql);
                stmt = con.prepareStatement(sql);
                stmt.setString(1, alias);

                rs = stmt.executeQuery();
                // Returns true as soon as one row matches. Any error also returns false, so a
                // database failure looks the same as a missing alias.
                if (!rs.next()) return false;
                else return true;
            }
            catch (Exception e)
            {
                log.error("", e);
                return false;
            }
        }
        finally
        {
            closeQuietly(rs);
            closeQuietly(stmt);
        }
    }

    public void engineDeleteEntry(String alias) throws KeyStoreException
    {
        PreparedStatement stmt = null;
        try
        {
            String sql = "DELETE FROM " + tableName + " WHERE " + aliasColumnName + " = ?";
            log.debug(sql);
            stmt = con.prepareStatement(sql);
            stmt.setString(1, alias);
            // Deleting an alias with no row is not an error; the affected-row count is ignored.
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new KeyStoreException(e);
        }
        finally
        {
            closeQuietly(stmt);
        }
    }

    public Certificate engineGetCertificate(String alias)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String sql = "SELECT " + certificateColumnName + " FROM " + tableName + " WHERE " + aliasColumnName + " = ?";
            log.debug(sql);
            stmt = con.prepareStatement(sql);
            stmt.setString(1, alias);

            rs = stmt.executeQuery();
            // The cursor result is not checked. When no row matches, reading column 1 fails and
            // the catch returns null, the same result as an undecodable value.
            rs.next();
            String certBase64 = rs.getString(1);
            // The column holds Base64 text of the encoded certificate, as written by
            // engineSetCertificateEntry.
            X509Certificate cert = new X509Certificate(Base64.decode(certBase64));
            return cert;
        }
        catch (Exception e)
        {
            log.error("", e);
            return null;
        }
        finally
        {
            closeQuietly(rs);
            closeQuietly(stmt);
        }
    }

    public String engineGetCertificateAlias(Certificate cert)
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try
        {
            String sql = "SELECT " + aliasColumnName + " FROM " + tableName + " WHERE " + certSha1ColumnName + " = ?";
            log.debug(sql);

            stmt = con.prepareStatement(sql);

            // The lookup key is computed exactly as on insert, the hex SHA-1 of the encoded form,
            // so any Certificate with the same encoding finds the row. When several rows match,
            // the first one returned is used.
            String certSHa1 = HexUtil.bytesToHex(Digest.digest(cert.getEncoded(), "SHA1"));
            stmt.setString(1, certSHa1);

            rs = stmt.executeQuery();
            rs.next();
            String alias = rs.getString(1).trim();
            return alias;
        }
        catch (Exception e)
        {
            log.error("", e);
            return null;
        }
        finally
        {
            closeQuietly(rs);
            closeQuietly(stmt);
        }
    }

    public Certificate[] engineGetCertificateChain(String alias)
    {
        // TODO
        return null;
    }

    public Date engineGetCreationDate(String alias)
    {
        // TODO
        return null;
    }

    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
    {
        // TODO
        return null;
    }

    public boolean engineIsCertificateEntry(String alias)
    {
        // Every row is a certificate entry, so this is the same test as engineContainsAlias.
        return engineContainsAlias(alias);
    }

    public boolean engineIsKeyEntry(String alias)
    {
        return false;
    }

    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
    {
        try
        {
            // With a null stream, the settings from the Properties constructor are kept. Otherwise
            // the stream, in Properties.load format, replaces all of them.
            if (stream != null)
            {
                Properties props = new Properties();
                props.load(stream);
                readProperties(props);
            }

            // Only the driver is checked here. A missing url or credential surfaces as an
            // SQLException from getConnection and is rethrown below as an IOException.
            if (driver == null) throw new IOException("Nie ustawiono wszystkich wymaganych parametrów");

            // An unknown driver class is reported as an IOException.
            Class.forName(driver);
            // The previous connection is closed only once the new one is open.
            Connection newCon = DriverManager.getConnection(url, username, dbPassword);
            closeConnection();
            con = newCon;

        }
        catch (ClassNotFoundException e)
        {
            log.error("", e);
            throw new IOException(e.getMessage());
        }
        catch (SQLException e)
        {
            log.error("", e);
            throw new IOException(e.getMessage());
        }
    }

    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
    {
        PreparedStatement stmt = null;
        try
        {
            // Always inserts a new row; whether a second row for an existing alias is rejected
            // depends on the table's constraints.
            String sql = "INSERT INTO " + tableName + " (" + aliasColumnName + ", " + certificateColumnName + ", " + certSha1ColumnName + ") VALUES (?, ?, ?)";
            log.debug(sql);
            stmt = con.prepareStatement(sql);
            stmt.setString(1, alias);
            // The certificate column gets Base64 text and the hash column gets hex SHA-1, both of
            // cert.getEncoded(), matching how engineGetCertificate and engineGetCertificateAlias
            // read them back.
            stmt.setString(2, Base64.encode(cert.getEncoded()));
            String certSHa1 = HexUtil.bytesToHex(Digest.digest(cert.getEncoded(), "SHA1"));
            stmt.setString(3, certSHa1);

            stmt.executeUpdate();
        }
        catch (Exception e)
        {
            log.error("", e);
            throw new KeyStoreException(e);
        }
        finally
        {
            closeQuietly(stmt);
        }
    }

    public void engineSetKeyEntry(String alias, byte[] encodedKey, Certificate[] chain) throws KeyStoreException
    {
        // not supported
    }

    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
    {
        // not supported
    }

    public int engineSize()
    {
        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = con.createStatement();
            String sql = "SELECT COUNT(*) FROM " + tableName;
            log.debug(sql);

            rs = stmt.executeQuery(sql);
            // COUNT(*) always yields one row. On failure the method returns -1, which tells an
            // error apart from an empty table's 0.
            rs.next();
            return rs.getInt(1);

        }
        catch (Exception e)
        {
            log.error("", e);
            return -1;
        }
        finally
        {
            closeQuietly(rs);
            closeQuietly(stmt);
        }
    }

    public void engineStore(OutputStream arg0, char[] arg1) throws IOException, NoSuchAlgorithmException, CertificateException
    {

    }

    /**
     * The connection is closed when this object is finalized or when a later load replaces it.
     */
    @Override
    protected void finalize()
    {
        // Runs only when the garbage collector finalizes this object, which may happen late or not
        // at all.
        closeConnection();
    }

    /**
     * Close errors are logged, not thrown, so engineLoad still installs the new connection; the
     * field keeps the closed connection until it is reassigned.
     */
    private void closeConnection()
    {
        if (con != null)
        {
            try
            {
                con.close();
            }
            catch (SQLException e)
            {
                log.error("", e);
            }
        }
    }

    /**
     * Close failures are logged and swallowed, so cleanup in a finally block never replaces the
     * method's own result or exception.
     */
    private void closeQuietly(Statement stmt)
    {
        try
        {
            if (stmt != null) stmt.close();
        }
        catch (SQLException e)
        {
            log.error("", e);
        }
    }

    private void closeQuietly(ResultSet rs)
    {
        try
        {
            if (rs != null) rs.close();
        }
        catch (SQLException e)
        {
            log.error("", e);
        }
    }
}
