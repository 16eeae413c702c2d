// Stand-in for the chunk tool mcaselector.jar, which no registry serves: only what SimplexTrimmer runs.
package mcaselector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;

public class Main {

    public static void main(String[] args) throws IOException {
        // Only this one query shape is accepted; MCA Selector's query language has many more
        // filters.
        Matcher query = Pattern.compile("--mode delete --world (.+) --query InhabitedTime < (\\d+)").matcher(String.join(" ", args));
        if (!query.matches()) {
            System.out.println("Usage: --mode delete --world <folder> --query \"InhabitedTime < N\"");
            System.exit(1);
        }
        long threshold = Long.parseLong(query.group(2));
        File[] files = new File(query.group(1), "region").listFiles((dir, name) -> name.endsWith(".mca"));
        for (int i = 0; files != null && i < files.length; i++) {
            int deleted = trim(files[i].toPath(), threshold);
            System.out.println(files[i].getName() + ": " + deleted + " chunks deleted, " + 100 * (i + 1) / files.length + "%");
        }
    }

    // Region file: 1024 locations (4 KiB sector offset << 8 | sector count), 1024 timestamps, then chunks of a length,
    // a compression byte (2 = zlib) and NBT. It is rewritten with the chunks kept, or deleted.
    static int trim(Path file, long threshold) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file));
        ByteBuffer header = ByteBuffer.allocate(8192);
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        int deleted = 0;
        for (int i = 0; i < 1024; i++) {
            int offset = (in.getInt(4 * i) >>> 8) * 4096;
            if (offset == 0) continue;
            int length = in.getInt(offset);
            // Every chunk is read as zlib whatever its compression byte says, while MCA Selector
            // also reads gzip and uncompressed chunks.
            CompoundBinaryTag chunk = BinaryTagIO.unlimitedReader().read(
                    new ByteArrayInputStream(in.array(), offset + 5, length - 1), BinaryTagIO.Compression.ZLIB);
            CompoundBinaryTag level = chunk.get("InhabitedTime") != null ? chunk : chunk.getCompound("Level");
            if (level.getLong("InhabitedTime") < threshold) {
                deleted++;
                continue;
            }
            int sectors = (length + 4 + 4095) / 4096;
            header.putInt(4 * i, (2 + chunks.size() / 4096) << 8 | sectors).putInt(4096 + 4 * i, in.getInt(4096 + 4 * i));
            chunks.write(in.array(), offset, length + 4);
            chunks.write(new byte[sectors * 4096 - length - 4]);
        }
        if (chunks.size() == 0) Files.delete(file);
        else try (OutputStream out = Files.newOutputStream(file)) {
            out.write(header.array());
            chunks.writeTo(out);
        }
        return deleted;
    }
}
