/* Stand-in for com.lowagie.text.pdf.PdfSignatureChanges of the patched iText 2.1.7 the project was written against
   (stock iText 2.1.7 lacks it): lists the objects each incremental revision wrote after a signature. Revisions are
   cut at each %%EOF; a revision holding a signature value, or only adding the DSS (PAdES-LTV validation data for
   the signatures), marks its objects SIG, other revisions report every object they wrote, typed by its /Type (Obj
   without one), under the last signature before them that is not a document time-stamp. Read with stock iText's
   PdfReader/AcroFields. */
package com.lowagie.text.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfSignatureChanges {
    private static final PdfName DSS = new PdfName("DSS");
    private static final PdfName DOC_TIME_STAMP = new PdfName("DocTimeStamp");
    private static final Pattern OBJ = Pattern.compile("(?m)^\\s*(\\d+)\\s+\\d+\\s+obj\\b|\\bstream\\r?\\n");

    private final List<PdfRevisionObject> changed = new ArrayList<PdfRevisionObject>();

    public PdfSignatureChanges(byte[] pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        AcroFields fields = reader.getAcroFields();
        String text = new String(pdf, "ISO-8859-1");
        List<Integer> ends = new ArrayList<Integer>();
        for (int i = text.indexOf("%%EOF"); i >= 0; i = text.indexOf("%%EOF", i + 5)) {
            int e = i + 5;
            while (e < text.length() && (text.charAt(e) == '\r' || text.charAt(e) == '\n')) e++;
            ends.add(e);
        }
        List<String> names = fields.getSignatureNames();
        int[] sigRevision = new int[names.size()];
        for (int s = 0; s < names.size(); s++) {
            PdfArray range = fields.getSignatureDictionary(names.get(s)).getAsArray(PdfName.BYTERANGE);
            int covered = range.getAsNumber(2).intValue() + range.getAsNumber(3).intValue();
            int r = 0;
            while (r < ends.size() - 1 && ends.get(r) < covered) r++;
            sigRevision[s] = r;
        }
        for (int r = 0; r < ends.size(); r++) {
            int best = -1;
            boolean signing = false;
            for (int s = 0; s < names.size(); s++) {
                if (sigRevision[s] < r && !DOC_TIME_STAMP.equals(fields.getSignatureDictionary(names.get(s)).get(PdfName.TYPE))
                        && (best < 0 || sigRevision[s] >= sigRevision[best])) best = s;
                signing |= sigRevision[s] == r;
            }
            if (best < 0) continue;
            String parent = names.get(best);
            int position = fields.getRevision(parent);
            int start = r == 0 ? 0 : ends.get(r - 1);
            List<Integer> numbers = new ArrayList<Integer>();
            Matcher m = OBJ.matcher(text).region(start, ends.get(r));
            while (m.find()) {
                if (m.group(1) == null) {   // skip a stream's data
                    int end = text.indexOf("endstream", m.end());
                    if (end < 0 || end >= ends.get(r)) break;
                    m.region(end, ends.get(r));
                    continue;
                }
                numbers.add(Integer.parseInt(m.group(1)));
            }
            signing = signing || validationData(pdf, text, start, ends.get(r), numbers);
            for (int number : numbers) {
                PdfObject obj = reader.getPdfObject(number);
                PdfObject type = obj instanceof PdfDictionary ? ((PdfDictionary) obj).get(PdfName.TYPE) : null;
                changed.add(new PdfRevisionObject(signing ? PdfName.SIG
                        : type instanceof PdfName ? (PdfName) type : PdfName.OBJ, parent, position));
            }
        }
    }

    public List<PdfRevisionObject> getChangedObject() {
        return changed;
    }

    /** A revision that writes the DSS (its dictionaries and streams) and besides only the Info dictionary and
        objects written again unchanged but for a /DSS entry (the catalog, the page tree). */
    private static boolean validationData(byte[] pdf, String text, int start, int end, List<Integer> numbers) throws IOException {
        PdfReader revision = new PdfReader(Arrays.copyOf(pdf, end));
        Set<Integer> dss = new HashSet<Integer>();
        reach(revision.getCatalog().get(DSS), dss);
        PdfObject info = revision.getTrailer().get(PdfName.INFO);
        boolean writesDss = false;
        for (int number : numbers) {
            if (dss.contains(number)) {
                writesDss = true;
            } else if (!(info instanceof PdfIndirectReference && ((PdfIndirectReference) info).getNumber() == number)
                    && !body(text, number, start, end).equals(body(text, number, 0, start))) {
                return false;
            }
        }
        return writesDss;
    }

    private static void reach(PdfObject obj, Set<Integer> found) {
        if (obj instanceof PdfIndirectReference && !found.add(((PdfIndirectReference) obj).getNumber())) return;
        obj = PdfReader.getPdfObject(obj);
        if (obj instanceof PdfDictionary) {
            for (Object key : ((PdfDictionary) obj).getKeys()) reach(((PdfDictionary) obj).get((PdfName) key), found);
        } else if (obj instanceof PdfArray) {
            for (Object item : ((PdfArray) obj).getArrayList()) reach((PdfObject) item, found);
        }
    }

    /** The last text of object NUMBER between FROM and TO, without a /DSS entry; null when not written there. */
    private static String body(String text, int number, int from, int to) {
        Matcher m = Pattern.compile("(?m)^\\s*" + number + "\\s+\\d+\\s+obj\\b").matcher(text).region(from, to);
        int at = -1;
        while (m.find()) at = m.end();
        return at < 0 ? null : text.substring(at, text.indexOf("endobj", at)).replaceAll("/DSS\\s*\\d+\\s+\\d+\\s+R", "");
    }
}
