package pl.pelritec.procertum.util.tasks.sigver;

import pl.pelritec.procertum.util.tasks.StatusCheckList;

/**
 * Lista kontrolna zadań weryfikacji podpisu.
 */
public class SigVerCheckList extends StatusCheckList<SigVerTask> {
}
