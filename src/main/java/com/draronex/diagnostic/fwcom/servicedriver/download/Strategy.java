/*
 * Holds the CDN entries of a download strategy and orders them by finish count and priority.
 */
package com.draronex.diagnostic.fwcom.servicedriver.download;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class Strategy {
    private List<CdnStrategy> CdnStrategyList;

    public static Integer finishCountSortKey(CdnStrategy item) {
        return finishCountSortKeyValue(item);
    }

    // Finish counts below 5 are treated as equal so that priority decides the order
    private static Integer finishCountSortKeyValue(CdnStrategy item) {
        return item.getFinishCount() >= 5 ? item.getFinishCount() : 0;
    }

    public List<CdnStrategy> getCdnStrategyList() {
        return CdnStrategyList;
    }

    public void setCdnStrategyList(List<CdnStrategy> strategyList) {
        CdnStrategyList = strategyList;
    }

    public List<CdnStrategy> sortCdnStrategies() {
        // reversed() applies to the whole chain, so both keys sort descending. With A (finish 7,
        // priority 1), B (3, 9) and C (0, 4), A comes first, then B and C, whose keys are both 0,
        // ordered by priority 9 before 4. The result is a new list, and a null CdnStrategyList
        // throws.
        Comparator<CdnStrategy> comparator = java.util.Comparator
                .comparing(Strategy::finishCountSortKey)
                .thenComparing(CdnStrategy::getPriority)
                .reversed();
        return CdnStrategyList.stream().sorted(comparator)
                .collect(Collectors.toList());
    }
}
