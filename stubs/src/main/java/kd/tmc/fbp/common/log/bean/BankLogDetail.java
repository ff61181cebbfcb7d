/*
 * Stand-in for the foundation library's bank log detail bean, read from JSON by fastjson.
 */
package kd.tmc.fbp.common.log.bean;

import java.math.BigDecimal;

public class BankLogDetail {

    private Long billOrgId;

    private String billType;

    private Long billId;

    private String billNumber;

    private Long acctBankId;

    private String payBillType;

    private Long payBillId;

    private String logType;

    private BigDecimal payAmt;

    private String payState;

    public Long getBillOrgId() {
        return billOrgId;
    }

    public void setBillOrgId(Long billOrgId) {
        this.billOrgId = billOrgId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public Long getAcctBankId() {
        return acctBankId;
    }

    public void setAcctBankId(Long acctBankId) {
        this.acctBankId = acctBankId;
    }

    public String getPayBillType() {
        return payBillType;
    }

    public void setPayBillType(String payBillType) {
        this.payBillType = payBillType;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public BigDecimal getPayAmt() {
        return payAmt;
    }

    public void setPayAmt(BigDecimal payAmt) {
        this.payAmt = payAmt;
    }

    public String getPayState() {
        return payState;
    }

    public void setPayState(String payState) {
        this.payState = payState;
    }
}
