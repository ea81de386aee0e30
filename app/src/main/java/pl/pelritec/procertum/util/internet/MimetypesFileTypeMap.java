/*
 * Maps a file name's extension to a MIME content type through one shared javax.activation
 * MimetypesFileTypeMap. A static initializer fills that map once, when the class is loaded. It
 * first adds a fixed list of type-to-extension lines, then every non-comment line of a mime.types
 * resource on the class path, if one is present. After that the map is only read, by
 * getContentType, which hands the name to the library. The library searches entries added in code
 * before the mime.types files it loads itself, so the entries added here take precedence over
 * those system files.
 */
package pl.pelritec.procertum.util.internet;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Klasa służąca określeniu typu zawartości do danego rozszerzenia nazwy pliku.
 * 
 */
public class MimetypesFileTypeMap {
    
    /**
     * Used only to report a failure while reading the mime.types resource during class
     * initialization.
     */
    private static final Logger log = LoggerFactory.getLogger(MimetypesFileTypeMap.class);
    
    /**
     * Single instance shared by every caller. Its constructor loads the library's own mime.types
     * files, and the static block below adds entries on top of them before any call can reach
     * getContentType.
     */
    private static javax.activation.MimetypesFileTypeMap mimetypesFileTypeMap = new javax.activation.MimetypesFileTypeMap();
    
    static {
        // Each line uses the mime.types format: the type first, then its extensions separated by
        // spaces, without dots. The library looks up extensions case-sensitively, so each
        // extension is given in both upper and lower case. Both "style.css" and "STYLE.CSS"
        // resolve to text/css, while a mixed-case "style.Css" matches neither entry given here.
        mimetypesFileTypeMap.addMimeTypes("text/css CSS css");
        mimetypesFileTypeMap.addMimeTypes("application/x-iphone III iii");
        mimetypesFileTypeMap.addMimeTypes("application/x-csh CSH csh");
        mimetypesFileTypeMap.addMimeTypes("application/vnd.ms-excel XLA xla XLC xlc XLM xlm XLS xls XLT xlt XLW xlw");
        mimetypesFileTypeMap.addMimeTypes("application/x-bcpio BCPIO bcpio");
        mimetypesFileTypeMap.addMimeTypes("image/tiff TIF tif TIFF tiff");
        mimetypesFileTypeMap.addMimeTypes("audio/x-aiff AIF aif AIFC aifc AIFF aiff");
        mimetypesFileTypeMap.addMimeTypes("application/x-tex TEX tex");
        mimetypesFileTypeMap.addMimeTypes("application/vnd.ms-powerpoint POT pot PPS pps PPT ppt");
        mimetypesFileTypeMap.addMimeTypes("application/x-troff ROFF roff T t TR tr");
        mimetypesFileTypeMap.addMimeTypes("image/x-cmu-raster RAS ras");
        mimetypesFileTypeMap.addMimeTypes("application/x-gtar GTAR gtar");
        mimetypesFileTypeMap.addMimeTypes("application/vnd.ms-pkiseccat CAT cat");
        mimetypesFileTypeMap.addMimeTypes("image/gif GIF gif");
        mimetypesFileTypeMap.addMimeTypes("application/olescript AXS axs");
        mimetypesFileTypeMap.addMimeTypes("image/pipeg JFIF jfif");
        mimetypesFileTypeMap.addMimeTypes("audio/mpeg MP3 mp3");
        mimetypesFileTypeMap.addMimeTypes("message/rfc822 MHT mht MHTML mhtml NWS nws");
        mimetypesFileTypeMap.addMimeTypes("application/x-hdf HDF hdf");
        mimetypesFileTypeMap.addMimeTypes("image/x-portable-anymap PNM pnm");
        mimetypesFileTypeMap.addMimeTypes("application/x-compress Z z");
        mimetypesFileTypeMap.addMimeTypes("application/x-msterminal TRM trm");
        mimetypesFileTypeMap.addMimeTypes("x-world/x-vrml FLR flr VRML vrml WRL wrl WRZ wrz XAF xaf XOF xof");
        mimetypesFileTypeMap.addMimeTypes("text/x-setext ETX etx");
        mimetypesFileTypeMap.addMimeTypes("application/x-dvi DVI dvi");
        mimetypesFileTypeMap.addMimeTypes("application/octet-stream * * BIN bin CLASS class DMS dms EXE exe LHA lha LZH lzh");
        mimetypesFileTypeMap.addMimeTypes("application/x-x509-ca-cert CER cer CRT crt DER der");
        mimetypesFileTypeMap.addMimeTypes("application/set-registration-initiation SETREG setreg");
        mimetypesFileTypeMap.addMimeTypes("video/x-la-asf LSF lsf LSX lsx");
        mimetypesFileTypeMap.addMimeTypes("application/rtf RTF rtf");
        mimetypesFileTypeMap.addMimeTypes("application/x-compressed TGZ tgz");
        mimetypesFileTypeMap.addMimeTypes("audio/x-wav WAV wav");
        mimetypesFileTypeMap.addMimeTypes("application/x-mspublisher PUB pub");
        mimetypesFileTypeMap.addMimeTypes("application/vnd.ms-pkistl STL stl");
        mimetypesFileTypeMap.addMimeTypes("application/x-troff-ms MS ms");
        mimetypesFileTypeMap.addMimeTypes("image/x-xwindowdump XWD xwd");
        mimetypesFileTypeMap.addMimeTypes("application/x-pkcs7-certificates P7B p7b SPC spc");
        mimetypesFileTypeMap.addMimeTypes("image/x-rgb RGB rgb");
        mimetypesFileTypeMap.addMimeTypes("application/x-wais-source SRC src");
        mimetypesFileTypeMap.addMimeTypes("application/hta HTA hta");
        mimetypesFileTypeMap.addMimeTypes("application/x-tcl TCL tcl");
        mimetypesFileTypeMap.addMimeTypes("application/x-troff-me ME me");
        mimetypesFileTypeMap.addMimeTypes("audio/x-pn-realaudio RA ra RAM ram");
        mimetypesFileTypeMap.addMimeTypes("application/x-pkcs7-certreqresp P7R p7r");
        mimetypesFileTypeMap.addMimeTypes("application/msword DOC doc DOT dot");
        mimetypesFileTypeMap.addMimeTypes("video/x-msvideo AVI avi");
        mimetypesFileTypeMap.addMimeTypes("image/cis-cod COD cod");
        mimetypesFileTypeMap.addMimeTypes("application/vnd.ms-works WCM wcm WDB wdb WKS wks WPS wps");
        mimetypesFileTypeMap.addMimeTypes("text/richtext RTX rtx");
        mimetypesFileTypeMap.addMimeTypes("application/x-shockwave-flash SWF swf");
        mimetypesFileTypeMap.addMimeTypes("application/x-texinfo TEXI texi TEXINFO texinfo");
        mimetypesFileTypeMap.addMimeTypes("image/svg+xml SVG svg");
        mimetypesFileTypeMap.addMimeTypes("application/x-javascript JS js");
        mimetypesFileTypeMap.addMimeTypes("application/x-sv4cpio SV4CPIO sv4cpio");
        mimetypesFileTypeMap.addMimeTypes("application/x-internet-signup INS ins ISP isp");
        mimetypesFileTypeMap.addMimeTypes("application/x-msaccess MDB mdb");
        mimetypesFileTypeMap.addMimeTypes("application/x-troff-man MAN man");
        // Single-letter extensions are accepted like any other, so "main.c" and "defs.h" both give
        // text/plain.
        mimetypesFileTypeMap.addMimeTypes("text/plain BAS bas C c H h TXT txt");
        mimetypesFileTypeMap.addMimeTypes("video/quicktime MOV mov QT qt");
        mimetypesFileTypeMap.addMimeTypes("application/fractals FIF fif");
        mimetypesFileTypeMap.addMimeTypes("application/vnd.ms-project MPP mpp");
        mimetypesFileTypeMap.addMimeTypes("application/x-mswrite WRI wri");
        mimetypesFileTypeMap.addMimeTypes("image/bmp BMP bmp");
        mimetypesFileTypeMap.addMimeTypes("application/futuresplash SPL spl");
        mimetypesFileTypeMap.addMimeTypes("image/x-portable-graymap PGM pgm");
        mimetypesFileTypeMap.addMimeTypes("application/pdf PDF pdf");
        mimetypesFileTypeMap.addMimeTypes("application/x-msmetafile WMF wmf");
        mimetypesFileTypeMap.addMimeTypes("application/x-mscardfile CRD crd");
        mimetypesFileTypeMap.addMimeTypes("application/x-tar TAR tar");
        mimetypesFileTypeMap.addMimeTypes("application/winhlp HLP hlp");
        // The cdf extension is also listed under application/x-netcdf further down, so the result
        // for "data.cdf" depends on how the library resolves an extension registered twice. Moving
        // or removing either line can change that result.
        mimetypesFileTypeMap.addMimeTypes("application/x-cdf CDF cdf");
        mimetypesFileTypeMap.addMimeTypes("image/x-portable-bitmap PBM pbm");
        mimetypesFileTypeMap.addMimeTypes("application/x-sh SH sh");
        mimetypesFileTypeMap.addMimeTypes("application/x-pkcs12 P12 p12 PFX pfx");
        mimetypesFileTypeMap.addMimeTypes("application/zip ZIP zip");
        mimetypesFileTypeMap.addMimeTypes("text/x-component HTC htc");
        mimetypesFileTypeMap.addMimeTypes("application/x-netcdf CDF cdf NC nc");
        mimetypesFileTypeMap.addMimeTypes("text/scriptlet SCT sct");
        mimetypesFileTypeMap.addMimeTypes("application/x-director DCR dcr DIR dir DXR dxr");
        mimetypesFileTypeMap.addMimeTypes("application/x-msmediaview M13 m13 M14 m14 MVB mvb");
        mimetypesFileTypeMap.addMimeTypes("application/vnd.ms-pkipko PKO pko");
        mimetypesFileTypeMap.addMimeTypes("application/x-sv4crc SV4CRC sv4crc");
        mimetypesFileTypeMap.addMimeTypes("application/vnd.ms-pkicertstore SST sst");
        mimetypesFileTypeMap.addMimeTypes("application/x-msschedule SCD scd");
        mimetypesFileTypeMap.addMimeTypes("text/html HTM htm HTML html STM stm");
        mimetypesFileTypeMap.addMimeTypes("image/ief IEF ief");
        mimetypesFileTypeMap.addMimeTypes("application/x-perfmon PMA pma PMC pmc PML pml PMR pmr PMW pmw");
        mimetypesFileTypeMap.addMimeTypes("image/x-icon ICO ico");
        mimetypesFileTypeMap.addMimeTypes("application/envoy EVY evy");
        mimetypesFileTypeMap.addMimeTypes("application/x-pkcs7-signature P7S p7s");
        mimetypesFileTypeMap.addMimeTypes("image/jpeg JPE jpe JPEG jpeg JPG jpg");
        mimetypesFileTypeMap.addMimeTypes("application/pics-rules PRF prf");
        mimetypesFileTypeMap.addMimeTypes("application/x-pkcs7-mime P7C p7c P7M p7m");
        mimetypesFileTypeMap.addMimeTypes("application/pkix-crl CRL crl");
        mimetypesFileTypeMap.addMimeTypes("image/x-xbitmap XBM xbm");
        mimetypesFileTypeMap.addMimeTypes("video/x-sgi-movie MOVIE movie");
        mimetypesFileTypeMap.addMimeTypes("text/x-vcard VCF vcf");
        mimetypesFileTypeMap.addMimeTypes("application/x-latex LATEX latex");
        mimetypesFileTypeMap.addMimeTypes("application/postscript AI ai EPS eps PS ps");
        mimetypesFileTypeMap.addMimeTypes("image/x-xpixmap XPM xpm");
        mimetypesFileTypeMap.addMimeTypes("image/x-portable-pixmap PPM ppm");
        mimetypesFileTypeMap.addMimeTypes("application/mac-binhex40 HQX hqx");
        mimetypesFileTypeMap.addMimeTypes("video/x-ms-asf ASF asf ASR asr ASX asx");
        mimetypesFileTypeMap.addMimeTypes("application/x-msdownload DLL dll");
        mimetypesFileTypeMap.addMimeTypes("image/x-cmx CMX cmx");
        mimetypesFileTypeMap.addMimeTypes("application/x-msclip CLP clp");
        mimetypesFileTypeMap.addMimeTypes("application/internet-property-stream ACX acx");
        mimetypesFileTypeMap.addMimeTypes("audio/mid MID mid RMI rmi");
        mimetypesFileTypeMap.addMimeTypes("application/x-stuffit SIT sit");
        mimetypesFileTypeMap.addMimeTypes("application/x-ustar USTAR ustar");
        mimetypesFileTypeMap.addMimeTypes("application/x-gzip GZ gz");
        mimetypesFileTypeMap.addMimeTypes("application/pkcs10 P10 p10");
        // Extensions are not restricted to letters; a name ending in ".323" resolves to text/h323.
        mimetypesFileTypeMap.addMimeTypes("text/h323 323 323");
        mimetypesFileTypeMap.addMimeTypes("application/x-shar SHAR shar");
        mimetypesFileTypeMap.addMimeTypes("application/x-msmoney MNY mny");
        mimetypesFileTypeMap.addMimeTypes("application/set-payment-initiation SETPAY setpay");
        mimetypesFileTypeMap.addMimeTypes("application/x-cpio CPIO cpio");
        mimetypesFileTypeMap.addMimeTypes("text/webviewhtml HTT htt");
        mimetypesFileTypeMap.addMimeTypes("audio/x-mpegurl M3U m3u");
        mimetypesFileTypeMap.addMimeTypes("text/tab-separated-values TSV tsv");
        mimetypesFileTypeMap.addMimeTypes("audio/basic AU au SND snd");
        mimetypesFileTypeMap.addMimeTypes("video/mpeg MP2 mp2 MPA mpa MPE mpe MPEG mpeg MPG mpg MPV2 mpv2");
        mimetypesFileTypeMap.addMimeTypes("text/iuls ULS uls");
        mimetypesFileTypeMap.addMimeTypes("application/oda ODA oda");
        mimetypesFileTypeMap.addMimeTypes("application/vnd.ms-outlook MSG msg");
        mimetypesFileTypeMap.addMimeTypes("text/xml XML xml");
        // Last built-in entry; anything added to the map after this point comes from the
        // class-path resource.
        mimetypesFileTypeMap.addMimeTypes("application/vnd.openofficeorg.extension ODT odt OXT oxt");
        
        // The name has no leading slash because ClassLoader.getResourceAsStream resolves it from
        // the class-path root. When the resource is not packaged, null comes back and only the
        // built-in list above applies.
        InputStream is = MimetypesFileTypeMap.class.getClassLoader().getResourceAsStream("pl/pelritec/procertum/util/internet/mime.types");
        if (is != null) {
            try {
                // Lines are read lazily as UTF-8, so an I/O error while reading surfaces inside
                // the loop as an unchecked exception, which the catch below handles.
                LineIterator iter = IOUtils.lineIterator(is, "UTF-8");
                while (iter.hasNext()) {
                    String object = iter.next();
                    // A line whose first non-blank character is '#' is a comment in the mime.types
                    // format and is skipped. Every other line, blank ones included, is passed on
                    // to the library.
                    if (!object.trim().startsWith("#")) {
                        // Resource lines are added after the built-in list, so a line may repeat
                        // an extension already listed above; the library decides which entry then
                        // applies.
                        mimetypesFileTypeMap.addMimeTypes(object);
                    }
                }
            } catch (RuntimeException e) {
                // A read error (wrapped by commons-io in an unchecked exception) is only logged,
                // so class loading still completes. Entries added before the failure stay in the map.
                log.error("", e);
            } finally {
                // Runs after both success and failure, so the resource stream is closed even when
                // reading stops early; an error during close is ignored.
                IOUtils.closeQuietly(is);
            }
        }
    }
    
    /**
     * Despite its parameter name, the argument is treated as a file name: the library looks up the
     * text after the last dot. For example, "report.pdf" gives application/pdf, and
     * "backup.tar.gz" looks up only "gz" and gives application/x-gzip. A name without a known
     * extension gets the library's default, application/octet-stream.
     */
    public static String getContentType(String content) {
        return mimetypesFileTypeMap.getContentType(content);
    }

}
