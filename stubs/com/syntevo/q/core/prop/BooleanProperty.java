// Stand-in: the maker's property type is served by no registry; this holds only what norterex calls.
package com.syntevo.q.core.prop;

public interface BooleanProperty {
    boolean isEnabled();
}
