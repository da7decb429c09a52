package com.cashfree.pg.core.hidden.network.response.models.config.emi;

/**
 * One row of a bank's EMI list. A plan row carries its EmiPlan; the card-entry row carries no
 * info, since its amount comes from the chosen plan.
 */
public class EmiDetailInfo {

    private final EMIViewType emiViewType;
    private final IEmiInfo emiInfo;

    public EmiDetailInfo(EMIViewType emiViewType, IEmiInfo emiInfo) {
        this.emiViewType = emiViewType;
        this.emiInfo = emiInfo;
    }

    public EMIViewType getEmiViewType() {
        return emiViewType;
    }

    public IEmiInfo getEmiInfo() {
        return emiInfo;
    }
}
