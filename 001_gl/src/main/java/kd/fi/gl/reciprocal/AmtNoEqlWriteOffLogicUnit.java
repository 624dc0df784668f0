package kd.fi.gl.reciprocal;

import java.util.List;

/**
 * Write-off of any amounts: in each group the positive and the negative records are matched in
 * load order, each match taking the smaller balance, so a record left partly matched goes on
 * against the next record of the other side.
 */
public class AmtNoEqlWriteOffLogicUnit extends AmtEqlWriteOffLogicUnit {

    @Override
    protected void match(List<ReciprocalRecord> debit, List<ReciprocalRecord> credit) {
        int i = 0;
        int j = 0;
        // The loop stops when either side runs out, and the records left on the other side stay
        // open.
        while (i < debit.size() && j < credit.size()) {
            ReciprocalRecord d = debit.get(i);
            ReciprocalRecord c = credit.get(j);
            // For example, debit 100 against credit -60 writes off 60. The credit is used up, and
            // the debit goes on with 40.
            generateWriteOffLog(d, c);
            // move past the record used up: wholly, else in local currency, else the debit one
            if (side(d) <= 0) {
                i++;
            } else if (side(c) >= 0 || RcpWriteOffUtils.isZero(c.getAmountBal())) {
                j++;
            } else {
                i++;
            }
        }
    }
}
