/*
 * Stand-in for the foundation library's bank log bean, read from JSON by fastjson.
 */
package kd.tmc.fbp.common.log.bean;

import java.math.BigDecimal;
import java.util.List;

public class BankLog {

    private Long id;

    private boolean initSave;

    private long time;

    private String bankLogType;

    private String accountBankNo;

    private String sourceBillType;

    private String sourceBillNo;

    private String executor;

    private Boolean isException;

    private String exceptionMsg;

    private Long sourceId;

    private Long srcBizId;

    private Long companyId;

    private String bankPayState;

    private String transType;

    private BigDecimal payTotalAmt;

    private Long payCurrencyId;

    private String requestId;

    private String sendInfo;

    private String receiveInfo;

    private String sendExceptionInfo;

    private String receiveExceptionInfo;

    private String bizexceptioninfo;

    private List<BankLogDetail> detailList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isInitSave() {
        return initSave;
    }

    public void setInitSave(boolean initSave) {
        this.initSave = initSave;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getBankLogType() {
        return bankLogType;
    }

    public void setBankLogType(String bankLogType) {
        this.bankLogType = bankLogType;
    }

    public String getAccountBankNo() {
        return accountBankNo;
    }

    public void setAccountBankNo(String accountBankNo) {
        this.accountBankNo = accountBankNo;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public String getExecutor() {
        return executor;
    }

    public void setExecutor(String executor) {
        this.executor = executor;
    }

    public Boolean getIsException() {
        return isException;
    }

    public void setIsException(Boolean isException) {
        this.isException = isException;
    }

    public String getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(String exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getSrcBizId() {
        return srcBizId;
    }

    public void setSrcBizId(Long srcBizId) {
        this.srcBizId = srcBizId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getBankPayState() {
        return bankPayState;
    }

    public void setBankPayState(String bankPayState) {
        this.bankPayState = bankPayState;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public BigDecimal getPayTotalAmt() {
        return payTotalAmt;
    }

    public void setPayTotalAmt(BigDecimal payTotalAmt) {
        this.payTotalAmt = payTotalAmt;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public void setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getSendInfo() {
        return sendInfo;
    }

    public void setSendInfo(String sendInfo) {
        this.sendInfo = sendInfo;
    }

    public String getReceiveInfo() {
        return receiveInfo;
    }

    public void setReceiveInfo(String receiveInfo) {
        this.receiveInfo = receiveInfo;
    }

    public String getSendExceptionInfo() {
        return sendExceptionInfo;
    }

    public void setSendExceptionInfo(String sendExceptionInfo) {
        this.sendExceptionInfo = sendExceptionInfo;
    }

    public String getReceiveExceptionInfo() {
        return receiveExceptionInfo;
    }

    public void setReceiveExceptionInfo(String receiveExceptionInfo) {
        this.receiveExceptionInfo = receiveExceptionInfo;
    }

    public String getBizexceptioninfo() {
        return bizexceptioninfo;
    }

    public void setBizexceptioninfo(String bizexceptioninfo) {
        this.bizexceptioninfo = bizexceptioninfo;
    }

    public List<BankLogDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<BankLogDetail> detailList) {
        this.detailList = detailList;
    }
}
