/* Stand-in for com.lowagie.text.pdf.PdfSignatureChanges of the patched iText 2.1.7 the project was written against
   (stock iText 2.1.7 lacks it): lists the objects each incremental revision wrote after a signature. Revisions are
   cut at each %%EOF; a revision holding a signature value marks its objects SIG, other revisions report every
   object they wrote, typed by its /Type (Obj without one). Read with stock iText's PdfReader/AcroFields. */
package com.lowagie.text.pdf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfSignatureChanges {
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
                if (sigRevision[s] < r && (best < 0 || sigRevision[s] >= sigRevision[best])) best = s;
                signing |= sigRevision[s] == r;
            }
            if (best < 0) continue;
            String parent = names.get(best);
            int position = fields.getRevision(parent);
            int start = r == 0 ? 0 : ends.get(r - 1);
            Matcher m = OBJ.matcher(text).region(start, ends.get(r));
            while (m.find()) {
                if (m.group(1) == null) {   // skip a stream's data
                    int end = text.indexOf("endstream", m.end());
                    if (end < 0 || end >= ends.get(r)) break;
                    m.region(end, ends.get(r));
                    continue;
                }
                PdfObject obj = reader.getPdfObject(Integer.parseInt(m.group(1)));
                PdfObject type = obj instanceof PdfDictionary ? ((PdfDictionary) obj).get(PdfName.TYPE) : null;
                changed.add(new PdfRevisionObject(signing ? PdfName.SIG
                        : type instanceof PdfName ? (PdfName) type : PdfName.OBJ, parent, position));
            }
        }
    }

    public List<PdfRevisionObject> getChangedObject() {
        return changed;
    }
}
