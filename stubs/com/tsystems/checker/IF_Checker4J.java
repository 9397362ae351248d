// Stand-in for the outside ODX checker library com.tsystems.checker, which no registry serves.
// It holds only the members that OdxChecker calls.
package com.tsystems.checker;

import java.io.File;

public interface IF_Checker4J {

    String getVersion();

    void setRulePath(String rulePath);

    void loadPDXFile(File pdx) throws Exception;

    void checkAll() throws Exception;

    void reportResult(File resultFile) throws Exception;

    Message[] getRuleViolations();

    final class Factory {

        private Factory() {

        }

        public static IF_Checker4J newInstance() {
            return new Checker4J();
        }
    }
}
