// Stand-in for the platform extension's bill-to-voucher relation result of the accounting-integration service (type only).
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.io.Serializable;

public class BillToVchRelationDto implements Serializable {
    private static final long serialVersionUID = 1L;
}
