package norterex;

// A named ref, such as a branch or a tag.
public final class Ref {
    private final String name;

    public Ref(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ref other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
