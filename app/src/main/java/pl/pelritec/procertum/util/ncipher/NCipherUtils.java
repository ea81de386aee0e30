/*
 * Reads the current time from a hardware security module's real-time clock through the nCipher
 * nFast connection API and returns it as a java.util.Date. getTime delegates to getRTCTime, which
 * opens a connection, sends a single GetRTC command and closes the connection in a finally block.
 * Each failure, whether a missing reply, a missing time or any Throwable, is logged and gives null
 * instead of an exception, so callers must handle null.
 */
package pl.pelritec.procertum.util.ncipher;

import com.ncipher.nfast.connect.HaveOutstandingRequests;
import com.ncipher.nfast.connect.NFConnection;
import com.ncipher.nfast.marshall.M_Cmd_Args_GetRTC;
import com.ncipher.nfast.marshall.M_Cmd_Reply_GetRTC;
import com.ncipher.nfast.marshall.M_Command;
import com.ncipher.nfast.marshall.M_ModuleID;
import com.ncipher.nfast.marshall.M_RTCTime;
import com.ncipher.nfast.marshall.M_Reply;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NCipherUtils {
    private static final Logger log = LoggerFactory.getLogger(NCipherUtils.class);

    public static Date getTime() {
        return getRTCTime();
    }

    public static Date getRTCTime() {
        log.info("Pobieranie czasu z RTC");

        M_Cmd_Args_GetRTC getRTC = new M_Cmd_Args_GetRTC();
        // Only module 1 is queried, and no flags are set.
        getRTC.module = new M_ModuleID(1);
        getRTC.flags = 0;
        NFConnection conn = null;
        try {
            conn = new NFConnection(2);
            // 92 is the GetRTC command number
            M_Command m_cmd = new M_Command(92L, 0, getRTC);
            M_Reply response = conn.transact(m_cmd);
            // A reply of another type throws ClassCastException, which the Throwable catch below
            // turns into a null result.
            M_Cmd_Reply_GetRTC reply = (M_Cmd_Reply_GetRTC) response.reply;
            if (reply == null) {
                log.error("Błąd podczas pobierania czasu z RTC. Brak lub niezainicjowany RTC");
                return null;
            }
            M_RTCTime time = reply.time;
            if (time == null) {
                log.error("Błąd podczas pobierania czasu z RTC. Brak lub niezainicjowany RTC");
                return null;
            }
            // Each time field is treated as seconds, multiplied by 1000 and the two are summed;
            // for example low=1000 and high=0 give 1,000,000 ms, which is 16 minutes 40 seconds
            // after the epoch.
            Date date = new Date(time.currenttimelow.value*1000L + time.currenttimehigh.value*1000L);
            if(log.isDebugEnabled()) {
                log.debug("Czas pobrany z RTC: " + date.toString());
            }
            return date;
        } catch (Throwable e) {
            log.error("Błąd podczas pobierania czasu z RTC", e);
            return null;
        } finally {
            // A failed close is only logged; the date already chosen for return is still returned.
            if (conn != null) {
                try {
                    conn.close(true);
                } catch (HaveOutstandingRequests e) {
                    log.error("Błąd podczas zamykania połączenia z HSM", e);
                }
            }
        }
    }


}
