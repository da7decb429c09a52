package com.cashfree.pg.core.hidden.network.response.models.config.emi;

import com.cashfree.pg.core.hidden.network.response.models.config.EmiOption;
import com.cashfree.pg.core.hidden.network.response.models.config.Scheme;

import java.util.ArrayList;
import java.util.List;

/**
 * An EMI bank with the state of its row in the bank list: whether its plans are expanded, and
 * whether the card-entry row has been handed out since the row was last bound.
 */
public class EmiPaymentOption {

    private final EmiOption emiOption;
    private boolean emiPlanViewExpanded;
    private boolean emiCardDetailViewAdded;

    public EmiPaymentOption(EmiOption emiOption, boolean emiPlanViewExpanded) {
        this.emiOption = emiOption;
        this.emiPlanViewExpanded = emiPlanViewExpanded;
    }

    public EmiOption getEmiOption() {
        return emiOption;
    }

    public boolean isEmiPlanViewExpanded() {
        return emiPlanViewExpanded;
    }

    public void setEmiPlanViewExpanded(boolean emiPlanViewExpanded) {
        this.emiPlanViewExpanded = emiPlanViewExpanded;
    }

    /**
     * One plan row per scheme, in scheme order, so a row's position is its scheme's index. The
     * card-entry row is not included; see getEmiDetailInfoForCard.
     */
    public List<EmiDetailInfo> getEmiDetailInfo() {
        List<EmiDetailInfo> emiDetailInfo = new ArrayList<>();
        for (Scheme scheme : emiOption.getSchemes()) {
            emiDetailInfo.add(new EmiDetailInfo(EMIViewType.EMIPlan, new EmiPlan(scheme)));
        }
        return emiDetailInfo;
    }

    /**
     * Marks the card-entry row as added, so the UI appends it only once per bind.
     */
    public EmiDetailInfo getEmiDetailInfoForCard() {
        emiCardDetailViewAdded = true;
        return new EmiDetailInfo(EMIViewType.EMICard, null);
    }

    public boolean isEmiCardDetailViewAdded() {
        return emiCardDetailViewAdded;
    }

    public void resetEmiCardDetailViewAddedFlag() {
        emiCardDetailViewAdded = false;
    }
}
