/*
 * JPA entity mapped to the BUSINESSUNIT table. Only the timestamp has a getter, so the other
 * fields are filled by the persistence provider through field access.
 */
package obvatia.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.sql.Date;

@Entity
@Table(name = "BUSINESSUNIT")
public class BusinessUnit {

    /**
     * No generator is declared, so the key comes from the database row or must be set before
     * persisting.
     */
    @Id
    @Column(name = "BUSINESSUNIT_ID", nullable = false)
    private Long businessUnitId;

    /**
     * Length and nullable describe the column, and this class checks neither; a seven-character
     * code, for example, is not rejected here.
     */
    @Column(name = "CODE", nullable = false, length = 6)
    private String code;

    @Column(name = "DESCRIPTION", nullable = false, length = 30)
    private String description;

    @Column(name = "PACKNOTENUMBERPREFIX", length = 6)
    private String packNoteNumberPrefix;

    @Column(name = "DIVISION_ID", nullable = false)
    private Long divisionId;

    @Column(name = "WEIGHINGTICKETNUMBERPREFIX", length = 6)
    private String weighingTicketNumberPrefix;

    @Column(name = "CONSIGNMENTNOTENUMBERPREFIX", length = 6)
    private String consignmentNoteNumberPrefix;

    @Column(name = "REGION_ID", nullable = false)
    private Long regionId;

    @Column(name = "SYSTEMUSER_ID", nullable = false)
    private Long systemUserId;

    /**
     * getTimestamp returns this same mutable java.sql.Date object, not a copy.
     */
    @Column(name = "TIMESTAMP", nullable = false)
    private Date timestamp;

    @Column(name = "PLANT_ID", nullable = false)
    private Long plantId;

    /**
     * Boxed Integer, so a NULL column loads as null rather than 0.
     */
    @Column(name = "INVOICENUMBERLENGTH")
    private Integer invoiceNumberLength;

    @Column(name = "INVOICENUMBERPREFIX", length = 6)
    private String invoiceNumberPrefix;

    @Column(name = "STATUSBARCOLOR", length = 6)
    private String statusBarColor;

    @Column(name = "VATNUMBER", length = 30)
    private String vatNumber;

    @Column(name = "MERCHANTID", nullable = false)
    private Long merchantId;

    @Column(name = "SENDINGEMAILADDRESS", length = 300)
    private String sendingEmailAddress;

    @Column(name = "RECIPIENTEMAILADDRESSNOERRORS", length = 300)
    private String recipientEmailAddressNoErrors;

    @Column(name = "INVOICEPDFTEMPLATE", length = 100)
    private String invoicePdfTemplate;

    @Column(name = "INVOICEPERIODCLOSEDATE")
    private Date invoicePeriodCloseDate;

    public Date getTimestamp() {
        return timestamp;
    }

}
