/*
 * Runs a line-based script from a file or standard input against the plugins and prints a
 * transcript. run echoes each line, tokens substitutes variables and splits the line, and execute
 * sends the first token to data commands (load, op, print, query) or to form commands on the
 * current view. The current FormView, the variables and a per-view count of printed messages carry
 * state from line to line. After each command, printNewMessages prints only unseen messages of the
 * current view and its parents. A view that this command closed is then reported, and its parent
 * becomes current.
 */
package kd.pmgt.pmct.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WebOffice;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataLoader;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormView;
import kd.bos.standin.OperationRunner;

/**
 * The example: it plays the user and the platform's client. It reads a script of commands, one per
 * line ('#' starts a comment), runs them against the plugins through the platform stand-in, and
 * prints what the forms show. See README.md for the commands.
 */
public class ContractExample {
    /**
     * Group 1 is the inside of a double-quoted token, which may hold spaces, and group 2 is any
     * other run of non-spaces. For example, set name "A B" gives [set, name, A B]. An unclosed
     * quote stays glued to its word via \S+.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final PrintStream out;
    private final Path baseDir;
    private final Map<String, String> vars = new HashMap<>();
    /**
     * Holds how many of each view's messages were already printed, so each message appears once.
     */
    private final Map<FormView, Integer> shownMessages = new HashMap<>();
    /**
     * This is null until an open command runs, so earlier form commands throw a
     * NullPointerException, which run prints.
     */
    private FormView view;

    public ContractExample(PrintStream out, Path baseDir) {
        this.out = out;
        this.baseDir = baseDir;
    }

    public static void main(String[] args) throws IOException {
        Path script = args.length > 0 ? Path.of(args[0]) : null;
        try (BufferedReader reader = script != null ? Files.newBufferedReader(script, StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            // Relative paths in load, upload and savetemp resolve against the script's folder, or
            // against the working directory when reading standard input.
            Path base = script != null ? script.toAbsolutePath().getParent() : Path.of("").toAbsolutePath();
            // Autoflush with UTF-8 keeps non-ASCII messages intact and in step with the echoed
            // lines.
            new ContractExample(new PrintStream(System.out, true, StandardCharsets.UTF_8), base).run(reader);
        }
    }

    public void run(BufferedReader reader) throws IOException {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            // Blank and '#' lines are echoed so the transcript keeps the script's layout.
            if (line.isEmpty() || line.startsWith("#")) {
                out.println(line);
                continue;
            }
            out.println("> " + line);
            // Only a view that is still open is remembered, so a close caused by this command can
            // be detected afterwards.
            FormView before = view != null && !view.isClosed() ? view : null;
            try {
                execute(tokens(line));
            } catch (RuntimeException | IOException e) {
                out.println("! " + e);
            }
            printNewMessages();
            if (before != null && before.isClosed()) {
                out.println("  [" + before.getFormShowParameter().getFormId() + "] closed");
                // Only when the closed view was current does its parent take over. If the command
                // switched views, the new one stays, and with no parent the closed view stays
                // current.
                view = before == view && before.getParent() != null ? before.getParent() : view;
            }
        }
    }

    private List<String> tokens(String line) {
        // Replacement is plain text before splitting, so a value containing spaces splits into
        // several tokens unless the script quotes it. Only "url" is ever put in vars.
        for (Map.Entry<String, String> v : vars.entrySet()) {
            line = line.replace("$" + v.getKey(), v.getValue());
        }
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(line);
        while (m.find()) {
            tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return tokens;
    }

    private void execute(List<String> t) throws IOException {
        // run skips empty lines, and a non-empty trimmed line always yields at least one token.
        String cmd = t.get(0);
        switch (cmd) {
            case "load":
                try (InputStream in = Files.newInputStream(baseDir.resolve(t.get(1)))) {
                    out.println("loaded " + DataLoader.load(in) + " records");
                }
                break;
            case "op":
                // op entity operation id...: the ids are passed as strings.
                OperationResult result = OperationRunner.executeOnStored(t.get(1), t.get(2), t.subList(3, t.size()).toArray());
                for (ValidationErrorInfo info : result.getAllErrorInfo()) {
                    out.println("  " + info);
                }
                out.println("  " + t.get(2) + (result.isSuccess() ? " succeeded" : " failed"));
                break;
            case "print":
                DynamicObject record = DataStore.load(t.get(1), t.get(2));
                out.println("  " + (record == null ? "no such record" : describe(record, t.subList(3, t.size()))));
                break;
            case "query":
                // query entity field operator value field...: the value is compared as a string,
                // and the trailing tokens choose the printed fields.
                for (DynamicObject o : DataStore.query(t.get(1), new QFilter[]{new QFilter(t.get(2), t.get(3), t.get(4))}, null)) {
                    out.println("  " + describe(o, t.subList(5, t.size())));
                }
                break;
            case "open":
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(t.get(1));
                // Parameters start at the fourth token, and Math.min keeps subList valid when
                // there are fewer. A parameter without '=' makes substring throw, so the line
                // fails.
                for (String param : t.subList(Math.min(3, t.size()), t.size())) {
                    parameter.setCustomParam(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
                }
                // A missing third token or "new" opens an empty form; any other third token is the
                // pk to open.
                view = FormView.open(parameter, t.size() < 3 || "new".equals(t.get(2)) ? null : t.get(2));
                out.println("  opened " + t.get(1));
                break;
            case "child":
                view = view.getOpenChild();
                out.println("  now on " + view.getFormShowParameter().getFormId());
                break;
            case "set":
                // The literal null clears the field. The optional third and fourth numbers are the
                // row and parent row indexes.
                Object value = "null".equals(t.get(2)) ? null : t.get(2);
                if (t.size() > 4) {
                    view.getModel().setValue(t.get(1), value, Integer.parseInt(t.get(3)), Integer.parseInt(t.get(4)));
                } else if (t.size() > 3) {
                    view.getModel().setValue(t.get(1), value, Integer.parseInt(t.get(3)));
                } else {
                    view.getModel().setValue(t.get(1), value);
                }
                break;
            case "click":
                ((EntryGrid) view.getControl(t.get(1))).entryRowClick(Integer.parseInt(t.get(2)));
                break;
            case "select":
                // "-" clears the selection; otherwise a comma list such as "0,2" gives the rows.
                int[] rows = "-".equals(t.get(2)) ? new int[0]
                        : Arrays.stream(t.get(2).split(",")).mapToInt(Integer::parseInt).toArray();
                ((EntryGrid) view.getControl(t.get(1))).selectRows(rows);
                break;
            case "do":
                view.invokeOperation(t.get(1));
                break;
            case "f7":
                // The cast passes the split ids as the varargs array itself rather than as one
                // element.
                view.f7Select(t.get(1), Integer.parseInt(t.get(2)), (Object[]) t.get(3).split(","));
                break;
            case "answer":
                view.answer("yes".equalsIgnoreCase(t.get(1)) ? MessageBoxResult.Yes : MessageBoxResult.No);
                break;
            case "upload":
            case "uploaddoc":
                String docName = Path.of(t.get(1)).getFileName().toString();
                // The name without its extension becomes "name". A file name without a dot makes
                // substring throw. The command name picks the button, bar_upload or bar_uploaddoc.
                Map<String, Object> uploaded = Map.of("url", toTempCache(t.get(1)),
                        "name", docName.substring(0, docName.lastIndexOf('.')));
                ((Toolbar) view.getControl("toolbarap")).upload("bar_" + cmd, new Object[]{uploaded});
                break;
            case "cursor":
                WebOffice office = view.getControl("webofficeap");
                // An extra token selects the whole paragraph with that index; otherwise only the
                // cursor moves.
                if (t.size() > 2) {
                    office.selectParagraph(Integer.parseInt(t.get(1)));
                } else {
                    office.setCursor(Integer.parseInt(t.get(1)));
                }
                break;
            case "editor":
                // Indents every line of the editor description to match the transcript.
                out.println("  " + ((WebOffice) view.getControl("webofficeap")).describe().replace("\n", "\n  "));
                break;
            case "savetemp":
                // Copies a temporary-cache file, such as one named by $url, into the base folder,
                // overwriting any existing file.
                try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(t.get(1))) {
                    out.println("  saved " + Files.copy(in, baseDir.resolve(t.get(2)), StandardCopyOption.REPLACE_EXISTING) + " bytes to " + t.get(2));
                }
                break;
            case "show":
                // -1 stands for an omitted row or parent row index.
                int row = t.size() > 2 ? Integer.parseInt(t.get(2)) : -1;
                int parentRow = t.size() > 3 ? Integer.parseInt(t.get(3)) : -1;
                out.println("  " + t.get(1) + " = " + format(view.getModel().getValue(t.get(1), row, parentRow)));
                break;
            case "entry":
                DynamicObjectCollection entry = view.getModel().getEntryEntity(t.get(1));
                // A missing entry prints nothing.
                for (int i = 0; entry != null && i < entry.size(); i++) {
                    out.println("  [" + i + "] " + describe(entry.get(i), t.subList(2, t.size())));
                }
                break;
            case "state":
                for (String key : t.subList(1, t.size())) {
                    out.println("  " + key + ": visible=" + view.isVisible(key) + " enabled=" + view.isEnabled(key));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /** Puts a local file in the temporary file cache, as the client's upload does, and returns its URL. */
    private String toTempCache(String fileName) throws IOException {
        Path file = baseDir.resolve(fileName);
        try (InputStream in = Files.newInputStream(file)) {
            // The file is kept under its own name with a timeout of 3600, and the returned URL is
            // what the toolbar upload receives.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file.getFileName().toString(), in, 3600);
        }
    }

    private void printNewMessages() {
        if (view == null) {
            return;
        }
        // Walks from the current view up through its parents, so a parent's messages raised by a
        // child's action are shown too.
        for (FormView v = view; v != null; v = v.getParent()) {
            List<String> messages = v.getMessages();
            for (int i = shownMessages.getOrDefault(v, 0); i < messages.size(); i++) {
                out.println("  [" + v.getFormShowParameter().getFormId() + "] " + messages.get(i));
                if (messages.get(i).startsWith("download: ")) {
                    // 10 is the length of "download: ". The rest becomes $url for later lines, and
                    // the last download wins.
                    vars.put("url", messages.get(i).substring(10));
                }
            }
            shownMessages.put(v, messages.size());
        }
    }

    /** The named fields (dotted paths allowed), or every field that has a value. */
    static String describe(DynamicObject o, List<String> fields) {
        StringJoiner s = new StringJoiner(" ", "{", "}");
        // With no fields, the id comes first, then every property holding a value except the pk
        // and empty collections.
        if (fields.isEmpty()) {
            s.add("id=" + o.getPkValue());
            for (DynamicProperty p : o.getDynamicObjectType().getProperties()) {
                if (o.containsValue(p.getName()) && !p.getName().equals(o.getDynamicObjectType().getPkName())
                        && !(p.isCollection() && o.getDynamicObjectCollection(p.getName()).isEmpty())) {
                    s.add(p.getName() + "=" + format(o.get(p.getName())));
                }
            }
        }
        for (String f : fields) {
            StringJoiner values = new StringJoiner(",");
            // A dotted path can reach several values, which are joined by commas; none gives
            // "field=".
            QFilter.pathValues(o, f).forEach(v -> values.add(format(v)));
            s.add(f + "=" + values);
        }
        return s.toString();
    }

    static String format(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof DynamicObjectCollection) {
            StringJoiner rows = new StringJoiner(", ", "[", "]");
            ((DynamicObjectCollection) v).forEach(r -> rows.add(describe(r, List.of())));
            return rows.toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            // Entry rows, whose type has a parent, are shown in full. Referenced records are shown
            // as #pk, or as #pk(number) when a number is present.
            if (o.getDynamicObjectType().getParent() != null) {
                return describe(o, List.of());
            }
            boolean hasNumber = o.getDynamicObjectType().getProperty("number") != null && o.getString("number") != null;
            return "#" + o.getPkValue() + (hasNumber ? "(" + o.getString("number") + ")" : "");
        }
        return String.valueOf(v);
    }
}
