/*
 * Stand-in of the Cydevia platform: the repository, kept as plain files in a folder.
 * A file's revision is the time it was last changed, so a file replaced by hand is a new revision
 * too; a copy of each revision written through the repository is kept under .revisions, so a
 * location with a revision reads the content of that revision.
 */
package com.cydevia.platform.internal;

import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;

public class FileRepositoryService implements IRepositoryService, IRepositoryConnection {

    private final File root;

    public FileRepositoryService(File root) {
        this.root = root;
    }

    public File getFile(ILocation location) {
        return new File(root, location.getLocationPath());
    }

    private File getRevisionsFolder(ILocation location) {
        return new File(new File(root, ".revisions"), location.getLocationPath());
    }

    @Override
    public IRepositoryConnection getConnection(ILocation l) {
        return this;
    }

    @Override
    public IRepositoryReadOnlyConnection getReadOnlyConnection(ILocation l) {
        return this;
    }

    @Override
    public boolean exists(ILocation l) {
        return getFile(l).exists();
    }

    @Override
    public InputStream getContent(ILocation l) {
        String revision = l instanceof Location ? ((Location) l).getRevision() : null;
        File revisionFile = revision == null ? null : new File(getRevisionsFolder(l), revision);
        try {
            return Files.newInputStream((revisionFile != null && revisionFile.exists() ? revisionFile : getFile(l)).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Collection<ILocation> getSubLocations(ILocation l, boolean recursive) {
        Collection<ILocation> result = new ArrayList<ILocation>();
        String[] names = getFile(l).list();
        if (names != null) {
            for (String name : names) {
                ILocation child = l.append(name);
                result.add(child);
                if (recursive) {
                    result.addAll(getSubLocations(child, true));
                }
            }
        }
        return result;
    }

    @Override
    public String getLastRevision(ILocation l) {
        return String.valueOf(getFile(l).lastModified());
    }

    @Override
    public void create(ILocation l, InputStream in) {
        setContent(l, in);
    }

    @Override
    public synchronized void setContent(ILocation l, InputStream in) {
        File file = getFile(l);
        file.getParentFile().mkdirs();
        try (InputStream content = in) {
            Files.copy(content, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            File revisions = getRevisionsFolder(l);
            revisions.mkdirs();
            Files.copy(file.toPath(), new File(revisions, getLastRevision(l)).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void makeFolders(ILocation l) {
        getFile(l).mkdirs();
    }
}
