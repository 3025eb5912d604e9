/*
 * JPA entity for the PLANT table, with a getter and setter for each field. keywordFileFormat and
 * subcontractor are NOT NULL columns that start at 0 through field initializers, so a new instance
 * persisted without their setters still carries a value. Rows loaded from the database replace
 * these defaults.
 */
package obvatia.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.sql.Blob;
import java.time.LocalDate;

@Entity
@Table(name = "PLANT")
public class Plant {

    /**
     * No generator is declared, so the key must be set with setId before a new plant is persisted.
     */
    @Id
    @Column(name = "PLANT_ID", nullable = false)
    private Long id;

    @Column(name = "CODE", length = 6, nullable = false)
    private String code;

    @Column(name = "NAME", length = 60, nullable = false)
    private String name;

    /**
     * A one-character string flag rather than a boolean; its allowed values are not checked here.
     */
    @Column(name = "ACTIVE", length = 1, nullable = false)
    private String active;

    @Column(name = "PHONENO", length = 30)
    private String phoneNo;

    /**
     * Boxed Long in a NOT NULL column, like addressId, languageId, headOfficeId and countryId
     * below; each starts as null on a new instance until set.
     */
    @Column(name = "SYSTEMUSER_ID", nullable = false)
    private Long systemUserId;

    @Column(name = "FAXNO", length = 30)
    private String faxNo;

    @Column(name = "ADDRESS_ID", nullable = false)
    private Long addressId;

    @Column(name = "LANGUAGE_ID", nullable = false)
    private Long languageId;

    @Column(name = "HEADOFFICE_ID", nullable = false)
    private Long headOfficeId;

    @Column(name = "EMAIL", length = 300)
    private String email;

    @Column(name = "COUNTRY_ID", nullable = false)
    private Long countryId;

    /**
     * LocalDate maps only the date part, so any time of day in the column is not kept in this
     * field.
     */
    @Column(name = "TIMESTAMP", nullable = false)
    private LocalDate timestamp;

    /**
     * Required BigDecimal with no default; a new instance left without it holds null for a NOT
     * NULL column.
     */
    @Column(name = "FINANCECHARGEPERCENTAGE", nullable = false)
    private BigDecimal financeChargePercentage;

    @Column(name = "WEBSITE", length = 40)
    private String website;

    @Column(name = "CREDITSQUEEZETURNOVERGROUP_ID")
    private Long creditSqueezeTurnoverGroupId;

    @Column(name = "ROUNDINGAMNTTURNOVERGROUP_ID")
    private Long roundingAmntTurnoverGroupId;

    @Column(name = "TIMEZONE", length = 40)
    private String timezone;

    /**
     * Start and end dates are independent nullable fields; nothing here checks that the start
     * comes before the end.
     */
    @Column(name = "INVOICEREMARKSTARTDATE")
    private LocalDate invoiceRemarkStartDate;

    @Column(name = "INVOICEREMARKENDDATE")
    private LocalDate invoiceRemarkEndDate;

    /**
     * Precision is schema metadata; the Integer itself can be null or any int.
     */
    @Column(name = "TIMEZONEHRSDIFF", precision = 3)
    private Integer timezoneHrsDiff;

    //Default value
    @Column(name = "KEYWORDFILEFORMAT", nullable = false)
    private Integer keywordFileFormat = 0;

    //Large Object in DB
    @Lob
    @Column(name = "LOGO")
    private Blob logo;

    //Default Value
    @Column(name = "SUBCONTRACTOR", nullable = false)
    private Integer subcontractor = 0;


    @Column(name = "DEFAULTDOWNPAYMENTTERMS_ID")
    private Long defaultDownPaymentTermsId;


    /**
     * Required and has no default, so it must be set before a new plant is persisted.
     */
    @Column(name = "REMITBATCHTIMELIMIT", nullable = false)
    private LocalDate remitBatchTimeLimit;


    @Column(name = "DEFAULTFSTDELSCHEME_ID")
    private Long defaultFstDelSchemeId;

    //Getters & Setters

    public LocalDate getTimestamp() {
        // Returns the stored LocalDate, which is immutable and so needs no copy.
        return timestamp;
    }

    public void setTimestamp(LocalDate timestamp) {
        this.timestamp = timestamp;
    }


    /**
     * On the application side, setId is the only way a new instance gets its key.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the raw one-character flag as stored.
     */
    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public Long getSystemUserId() {
        return systemUserId;
    }

    public void setSystemUserId(Long systemUserId) {
        this.systemUserId = systemUserId;
    }

    public String getFaxNo() {
        return faxNo;
    }

    public void setFaxNo(String faxNo) {
        this.faxNo = faxNo;
    }

    public Long getAddressId() {
        return addressId;
    }

    public void setAddressId(Long addressId) {
        this.addressId = addressId;
    }

    public Long getLanguageId() {
        return languageId;
    }

    public void setLanguageId(Long languageId) {
        this.languageId = languageId;
    }

    public Long getHeadOfficeId() {
        return headOfficeId;
    }

    public void setHeadOfficeId(Long headOfficeId) {
        this.headOfficeId = headOfficeId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }


    /**
     * BigDecimal is immutable, so sharing this reference lets no caller change the plant's value.
     */
    public BigDecimal getFinanceChargePercentage() {
        return financeChargePercentage;
    }

    public void setFinanceChargePercentage(BigDecimal financeChargePercentage) {
        this.financeChargePercentage = financeChargePercentage;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public Long getCreditSqueezeTurnoverGroupId() {
        return creditSqueezeTurnoverGroupId;
    }

    public void setCreditSqueezeTurnoverGroupId(Long creditSqueezeTurnoverGroupId) {
        this.creditSqueezeTurnoverGroupId = creditSqueezeTurnoverGroupId;
    }

    public Long getRoundingAmntTurnoverGroupId() {
        return roundingAmntTurnoverGroupId;
    }

    public void setRoundingAmntTurnoverGroupId(Long roundingAmntTurnoverGroupId) {
        this.roundingAmntTurnoverGroupId = roundingAmntTurnoverGroupId;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public LocalDate getInvoiceRemarkStartDate() {
        return invoiceRemarkStartDate;
    }

    public void setInvoiceRemarkStartDate(LocalDate invoiceRemarkStartDate) {
        this.invoiceRemarkStartDate = invoiceRemarkStartDate;
    }

    public LocalDate getInvoiceRemarkEndDate() {
        return invoiceRemarkEndDate;
    }

    public void setInvoiceRemarkEndDate(LocalDate invoiceRemarkEndDate) {
        this.invoiceRemarkEndDate = invoiceRemarkEndDate;
    }

    /**
     * May return null; unboxing the result to int would then throw NullPointerException.
     */
    public Integer getTimezoneHrsDiff() {
        return timezoneHrsDiff;
    }

    public void setTimezoneHrsDiff(Integer timezoneHrsDiff) {
        this.timezoneHrsDiff = timezoneHrsDiff;
    }

    /**
     * Returns 0 on a new instance until the value is set or loaded.
     */
    public Integer getKeywordFileFormat() {
        return keywordFileFormat;
    }

    public void setKeywordFileFormat(Integer keywordFileFormat) {
        this.keywordFileFormat = keywordFileFormat;
    }

    /**
     * Returns the Blob reference itself; its bytes are read through the JDBC Blob API, whose
     * methods can throw SQLException.
     */
    public Blob getLogo() {
        return logo;
    }

    public void setLogo(Blob logo) {
        this.logo = logo;
    }

    /**
     * Returns 0 on a new instance until the value is set or loaded.
     */
    public Integer getSubcontractor() {
        return subcontractor;
    }

    /**
     * Passing null replaces the default 0 and leaves a NOT NULL column with no value.
     */
    public void setSubcontractor(Integer subcontractor) {
        this.subcontractor = subcontractor;
    }

    public Long getDefaultDownPaymentTermsId() {
        return defaultDownPaymentTermsId;
    }

    public void setDefaultDownPaymentTermsId(Long defaultDownPaymentTermsId) {
        this.defaultDownPaymentTermsId = defaultDownPaymentTermsId;
    }

    public LocalDate getRemitBatchTimeLimit() {
        return remitBatchTimeLimit;
    }

    public void setRemitBatchTimeLimit(LocalDate remitBatchTimeLimit) {
        this.remitBatchTimeLimit = remitBatchTimeLimit;
    }

    public Long getDefaultFstDelSchemeId() {
        return defaultFstDelSchemeId;
    }

    /**
     * Optional reference id; null leaves DEFAULTFSTDELSCHEME_ID empty.
     */
    public void setDefaultFstDelSchemeId(Long defaultFstDelSchemeId) {
        this.defaultFstDelSchemeId = defaultFstDelSchemeId;
    }
}
