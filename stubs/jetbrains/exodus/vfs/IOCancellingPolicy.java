// Stand-in for the virtual file system's policy that may cancel a read.
package jetbrains.exodus.vfs;

public interface IOCancellingPolicy {

    boolean needToCancel();

    void doCancel();
}
