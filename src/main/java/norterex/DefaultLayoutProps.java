package norterex;

import com.syntevo.q.core.prop.BooleanProperty;

public class DefaultLayoutProps implements BooleanProperty {
    // Puts stash nodes that fit no stash shape on top; off by default.
    @Override
    public boolean isEnabled() {
        return Boolean.parseBoolean(Settings.getString("log.graph.layout.stashesOnTop", "false"));
    }
}
