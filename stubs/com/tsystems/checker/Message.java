// Stand-in for the outside ODX checker library com.tsystems.checker, which no registry serves.
// One rule violation: the rule, the ODX file of the PDX it was found in, and the node it names.
package com.tsystems.checker;

public final class Message {

    final String rule;

    final String file;

    final String text;

    Message(String rule, String file, String text) {
        this.rule = rule;
        this.file = file;
        this.text = text;
    }
}
