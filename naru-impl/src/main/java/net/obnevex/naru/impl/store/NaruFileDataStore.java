/*
 * Stores each record as a TSON file under a directory, with the file name built from the encoded
 * key. Every public store method is synchronized on the store. A transaction hands its work a Tx
 * view that keeps writes in order in a map, with null meaning delete. Only after the work returns
 * are those writes replayed through put() and delete(); if the work throws, nothing is written.
 */
package net.obnevex.naru.impl.store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.obnevex.naru.api.store.NaruDataStore;
import net.obnevex.naru.api.store.NaruDataStoreWork;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.util.NOptional;

/**
 * Each record is the file {@code <dir>/<url-encoded key>.tson}. Operations are serialized; a
 * transaction buffers its writes and applies them only when its work returns.
 */
class NaruFileDataStore implements NaruDataStore {
    private static final String EXT = ".tson";
    private final Path dir;

    NaruFileDataStore(Path dir) {
        this.dir = dir;
    }

    private Path file(String key) {
        if (key == null || key.isEmpty()) throw new IllegalArgumentException("key is required");
        // A null or empty key is rejected. URLEncoder leaves '*' as it is, so it is encoded by
        // hand, and '/' is encoded, so "a/1" becomes the single file "a%2F1.tson" directly under
        // dir.
        return dir.resolve(URLEncoder.encode(key, StandardCharsets.UTF_8).replace("*", "%2A") + EXT);
    }

    @Override
    public synchronized NOptional<NElement> get(String key) {
        Path f = file(key);
        try {
            // A missing record gives an empty optional named after the key, not an error.
            return Files.isRegularFile(f) ? NOptional.of(NElementReader.ofTson().read(Files.readString(f)))
                    : NOptional.ofNamedEmpty(key);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void put(String key, NElement value) {
        Path f = file(key);
        try {
            Files.createDirectories(dir);
            // The value is written to a sibling .tmp file, which is then moved over the record,
            // replacing any earlier value.
            Path tmp = dir.resolve(f.getFileName() + ".tmp");
            // A null value is stored as a TSON null and reads back as a present element.
            Files.writeString(tmp, NElementWriter.ofTson().ntf(false).formatPlain(value == null ? NElement.ofNull() : value));
            Files.move(tmp, f, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized boolean delete(String key) {
        try {
            return Files.deleteIfExists(file(key));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized List<String> keys(String prefix) {
        List<String> out = new ArrayList<>();
        // A store that has not been written yet has no directory and lists no keys.
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> s = Files.list(dir)) {
            // Only names ending in .tson count, so leftover ".tson.tmp" files are skipped;
            // decoding reverses file(), and keys come back sorted.
            s.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(EXT))
                    .map(n -> URLDecoder.decode(n.substring(0, n.length() - EXT.length()), StandardCharsets.UTF_8))
                    .filter(k -> prefix == null || k.startsWith(prefix)).sorted().forEach(out::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    @Override
    public synchronized <T> T transaction(NaruDataStoreWork<T> work) {
        Tx tx = new Tx();
        // An exception from the work propagates here, before any buffered write is applied.
        T result = work.run(tx);
        // Writes are applied in the order they were first made. put and delete re-enter this
        // store's monitor, which Java allows.
        tx.writes.forEach((k, v) -> {
            if (v == null) delete(k);
            else put(k, v);
        });
        return result;
    }

    /** The view a transaction works on: its own writes (null = deleted) over the store. */
    private class Tx implements NaruDataStore {
        private final Map<String, NElement> writes = new LinkedHashMap<>();

        @Override
        public NOptional<NElement> get(String key) {
            // containsKey tells a buffered delete (its value is null, so the result is empty)
            // apart from a key the transaction has not touched.
            return writes.containsKey(key) ? NOptional.ofNullable(writes.get(key)) : NaruFileDataStore.this.get(key);
        }

        @Override
        public void put(String key, NElement value) {
            // Called only to reject a bad key now rather than at commit.
            file(key);
            writes.put(key, value == null ? NElement.ofNull() : value);
        }

        @Override
        public boolean delete(String key) {
            // Whether the key existed is judged against the transaction's own view, so deleting a
            // key put earlier in the same work returns true.
            boolean had = get(key).isPresent();
            writes.put(key, null);
            return had;
        }

        @Override
        public List<String> keys(String prefix) {
            // Example: stored keys [a, b], with b deleted and c put in the transaction, give [a,
            // c].
            List<String> out = new ArrayList<>(NaruFileDataStore.this.keys(prefix));
            writes.forEach((k, v) -> {
                if (v == null) out.remove(k);
                else if ((prefix == null || k.startsWith(prefix)) && !out.contains(k)) out.add(k);
            });
            out.sort(null);
            return out;
        }

        @Override
        public <T> T transaction(NaruDataStoreWork<T> work) {
            // A nested transaction shares this buffer and commits with the outer one.
            return work.run(this);
        }
    }
}
