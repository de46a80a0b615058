/*
 * Passes every culture string except the package's selected culture, compared exactly; if the
 * package has no selected culture, every non-null string passes.
 */
package app.profile;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.function.Predicate;

public final class SelectedCulturePredicate implements Predicate<String> {
       @Override
       public boolean test(String s) {
           return !s.equals(info.getSelectedCulture());
       }

       public SelectedCulturePredicate(DiagnosticPackageInfo info) {
           this.info = info;
       }
       public final DiagnosticPackageInfo info;
   }
