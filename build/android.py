#!/usr/bin/env python3
"""Build step that stands in for the Android Gradle plugin: unpacks the AARs' classes onto the class path, makes R
and the resource table with Debian's aapt, and makes the stub servers' TLS key store.
Usage: android.py main|test  (run by Maven from the project's root)."""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
NO_R = {'androidx.cardview'}  # its R.java is committed


def unpack_classes(aar_dirs, into):
    os.makedirs(into, exist_ok=True)
    for d in aar_dirs:
        for jar in [os.path.join(d, 'classes.jar')] + glob.glob(os.path.join(d, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(into, [n for n in z.namelist() if not n.startswith('META-INF/')])


def package_of(aar_dir):
    with open(os.path.join(aar_dir, 'AndroidManifest.xml')) as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


def pin_types(res_dirs):
    """aapt v1 wants the first type slot to be attr; the committed cardview R puts attr at 0x04. Slots 1-3 stay
    empty when every other type is pinned too: one resource of each type gets a free type id."""
    names = {}
    for res in res_dirs:
        for folder in sorted(os.listdir(res)):
            kind = folder.split('-')[0]
            for file in sorted(os.listdir(os.path.join(res, folder))):
                if kind != 'values':
                    names.setdefault(kind, file.split('.')[0])
                    continue
                for tag, attrs in re.findall(r'<(\w[\w-]*)\s([^>]*?name="[^"]+"[^>]*)>', open(os.path.join(res, folder, file)).read()):
                    kind = re.search(r'type="(\w+)"', attrs).group(1) if tag == 'item' and 'type=' in attrs else tag
                    kind = {'string-array': 'array', 'integer-array': 'array'}.get(kind, kind)
                    if kind not in ('public', 'declare-styleable', 'item', 'eat-comment', 'skip', 'enum', 'flag'):
                        names.setdefault(kind, re.search(r'name="([^"]+)"', attrs).group(1))
    pinned = dict(re.findall(r'type="(\w+)"[^>]*id="0x7f(\w\w)', open('src/main/res/values/public.xml').read()))
    free = (i for i in range(5, 256) if '%02x' % i not in pinned.values())
    lines = ['<public type="%s" name="%s" id="0x7f%02x0000"/>' % (kind, name, next(free))
             for kind, name in sorted(names.items()) if kind not in pinned]
    os.makedirs('target/generated-res/values', exist_ok=True)
    with open('target/generated-res/values/public_types.xml', 'w') as f:
        f.write('<resources>\n%s\n</resources>\n' % '\n'.join(lines))


def make_resources(aar_dirs):
    res_dirs, packages = [], []
    for d in aar_dirs:
        res = os.path.join(d, 'res')
        if os.path.isdir(res) and os.listdir(res):
            for values in glob.glob(os.path.join(res, 'values*', '*.xml')):
                with open(values) as f:
                    text = f.read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                if fixed != text:
                    with open(values, 'w') as f:
                        f.write(fixed)
            res_dirs.append(res)
        package = package_of(d)
        if package not in NO_R and package not in packages:
            packages.append(package)
    inputs = ['src/main/AndroidManifest.xml'] + glob.glob('src/main/res/**', recursive=True)
    if os.path.exists('target/resources.ap_') and os.path.getmtime('target/resources.ap_') > max(map(os.path.getmtime, inputs)):
        return
    pin_types(['src/main/res'] + res_dirs)
    out = 'target/r-%d' % os.getpid()
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
               '-S', 'src/main/res', '-S', 'target/generated-res', '-I', FRAMEWORK, '-J', out,
               '--extra-packages', ':'.join(packages), '-F', out + '.ap_']
    for res in res_dirs:
        command += ['-S', res]
    os.makedirs(out)
    subprocess.run(command, check=True)
    shutil.rmtree('target/generated-sources/r', ignore_errors=True)
    os.renames(out, 'target/generated-sources/r')
    os.replace(out + '.ap_', 'target/resources.ap_')


def make_key_store():
    store = 'target/stub-tls.jks'
    if os.path.exists(store):
        return
    hosts = sorted({h for line in open('stubs/hosts') if not line.startswith('#') for h in line.split()[1:]})
    subprocess.run(['keytool', '-genkeypair', '-alias', 'stub', '-keyalg', 'RSA', '-keysize', '2048',
                    '-validity', '3650', '-dname', 'CN=stub', '-ext', 'SAN=' + ','.join('dns:' + h for h in hosts),
                    '-keystore', store, '-storepass', 'stubpass', '-keypass', 'stubpass'], check=True)


def unpack_aars(kind):
    dirs = []
    for aar in sorted(glob.glob('target/aar-files/%s/*.aar' % kind)):
        into = 'target/aars/' + os.path.basename(aar)[:-4]
        if not os.path.isdir(into):
            with zipfile.ZipFile(aar) as z:
                z.extractall(into)
        dirs.append(into)
    return dirs


if __name__ == '__main__':
    if sys.argv[1] == 'main':
        aars = unpack_aars('main')
        make_resources(aars)
        unpack_classes(aars, 'target/classes')
    else:
        unpack_classes(unpack_aars('test'), 'target/test-classes')
        make_key_store()
