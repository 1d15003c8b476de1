package norterex;

public class ChangeFactory {
    // A new working-tree node carrying that key and no ref.
    public Change create(String title, ChangeKind kind) {
        return new Change(new ChangeKey(title, kind));
    }
}
