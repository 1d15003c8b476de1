package norterex;

import java.util.List;

import org.jetbrains.annotations.Nullable;

// Handed in by the caller, who knows the repository's index.
public interface ChangeIndexer {
    // The index details' text and whether they are large, or null.
    @Nullable
    Pair<String, Boolean> getIndexDetails(List<Change> changes);

    // Gets the node that shows the text.
    void setIndexChange(Change change);
}
