/*
 * Orders EGL configs by chaining comparators, where the first one that finds a difference decides.
 * Two building blocks are provided: one compares an attribute after masking it, and the other
 * ranks a config higher when it has a preferred attribute value. A positive result means lhs ranks
 * higher, which is how EglConfigChooser reads it.
 */
package com.galsario.remote.graphics.egl;

import java.util.Comparator;

public class ConfigComparator implements Comparator
{
    @SafeVarargs
    public ConfigComparator(Comparator<EglConfigHolder>... comparators)
    {
        this.comparators = comparators;
    }

    public int compareConfigs(EglConfigHolder lhs, EglConfigHolder rhs)
    {
        // Comparators are tried in constructor order, so earlier ones take priority; with none
        // given, every pair compares equal.
        for(Comparator<EglConfigHolder> comparator : comparators)
        {
            int result = comparator.compare(lhs, rhs);
            if(result != 0)
                return result;
        }
        return 0;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareConfigs((EglConfigHolder) lhs, (EglConfigHolder) rhs);
    }

    private final Comparator<EglConfigHolder>[] comparators;

    public static class AttributeComparator implements Comparator
    {
        public AttributeComparator(int attribute, int mask) {
            this.attribute = attribute;
            this.mask = mask;
        }

        public int compareAttribute(EglConfigHolder lhs, EglConfigHolder rhs)
        {
            final Integer lhsAttr = lhs.getAttribute(attribute);
            final Integer rhsAttr = rhs.getAttribute(attribute);
            // The same Integer reference gives 0 without masking.
            if(lhsAttr == rhsAttr)
                return 0;
            // Example: with mask 0xFF, values 0x108 and 0x04 give 0x08 - 0x04 = 4, so lhs ranks
            // higher.
            return ((int)lhsAttr & mask) - ((int)rhsAttr & mask);
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareAttribute((EglConfigHolder)lhs, (EglConfigHolder)rhs);
        }

        private final int attribute;
        private final int mask;
    }

    public static class PreferredValueComparator implements Comparator
    {
        public PreferredValueComparator(int attribute, int preferredValue) {
            this.attribute = attribute;
            this.preferredValue = preferredValue;
        }

        public int compareToPreferred(EglConfigHolder lhs, EglConfigHolder rhs) {
            final Integer lhsAttr = lhs.getAttribute(attribute);
            final Integer rhsAttr = rhs.getAttribute(attribute);
            // Equal values tie. Otherwise only a config holding the preferred value wins, and two
            // values that are both not preferred also tie.
            if (lhsAttr == rhsAttr || lhsAttr.equals(rhsAttr))
                return 0;
            // Example: with preferred value 4, lhs 4 against rhs 0 gives 1, and lhs 0 against rhs
            // 4 gives -1.
            if (lhsAttr == preferredValue)
                return 1;
            if (rhsAttr == preferredValue)
                return -1;
            return 0;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareToPreferred((EglConfigHolder) lhs, (EglConfigHolder) rhs);
        }

        private final int attribute;
        private final int preferredValue;
    }
}
