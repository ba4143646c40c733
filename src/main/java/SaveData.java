/**
 * The platform record that SaveStore reads and writes.
 */
public final class SaveData {

    /**
     * A plain holder with no checks: each setter stores its argument as given and each getter
     * returns the field, so a record read back shows exactly what was last set.
     */
    private int version;
    private int id;
    private String name;
    private String title;
    private String text;
    private int score;
    /**
     * Until set, the String fields stay null and the number fields, active and time keep their
     * zero defaults, so a fresh record needs null checks wherever these strings are read.
     */
    private String key;
    private String value;
    private boolean active;
    private int state;
    private long time;

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
}
