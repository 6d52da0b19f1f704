// Stand-in for the device framework of the maker's players, whose android.os.Environment has
// getNandStorageDirectory(). Copies the android-all jar on the class path to the jar named by the
// first argument, adding to Environment that one static method, which returns
// new File(System.getProperty("nand.dir", "/nand")).
// Run: java -cp <test class path> stubs/NandFramework.java target/android-all-nand.jar
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class NandFramework {
    public static void main(String[] args) throws IOException {
        String androidAll = null;
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            if (new File(entry).getName().startsWith("android-all-"))
                androidAll = entry;
        try (ZipFile in = new ZipFile(androidAll);
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[0]))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(entry).readAllBytes();
                if (entry.getName().equals("android/os/Environment.class"))
                    data = addGetNandStorageDirectory(data);
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
    }

    static byte[] addGetNandStorageDirectory(byte[] data) {
        ClassReader reader = new ClassReader(data);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitEnd() {
                MethodVisitor m = super.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC,
                        "getNandStorageDirectory", "()Ljava/io/File;", null, null);
                m.visitCode();
                m.visitTypeInsn(Opcodes.NEW, "java/io/File");
                m.visitInsn(Opcodes.DUP);
                m.visitLdcInsn("nand.dir");
                m.visitLdcInsn("/nand");
                m.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/System", "getProperty",
                        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", false);
                m.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/io/File", "<init>", "(Ljava/lang/String;)V", false);
                m.visitInsn(Opcodes.ARETURN);
                m.visitMaxs(0, 0);
                m.visitEnd();
                super.visitEnd();
            }
        }, 0);
        return writer.toByteArray();
    }
}
