#!/usr/bin/env python3
"""The Android build steps Maven can't do (run in generate-sources): unpack each AAR's classes
(classes.jar, libs/*.jar) into target/classes (test-only AARs: target/test-classes), link the app's
and the AARs' resources with aapt v1 into target/resources.ap_ with the library R classes, merge
the library <activity> entries into the manifest, and write Robolectric's test_config.properties.
usage: android.py <target dir>   (AARs come from dependency:copy-dependencies in <target>/aar)"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PKG = 'ru.bradelin.viewer'
target = os.path.abspath(sys.argv[1])
base = os.path.dirname(target)
aars = {s: sorted(glob.glob(f'{target}/aar/{s}/*.aar')) for s in ('compile', 'test')}


def unpack_classes():
    stamp = f'{target}/aar/.unpacked'
    names = '\n'.join(os.path.basename(a) for s in aars for a in aars[s])
    if os.path.exists(stamp) and open(stamp).read() == names and os.path.isdir(f'{target}/classes/androidx'):
        return
    for scope, dest in (('compile', 'classes'), ('test', 'test-classes')):
        for aar in aars[scope]:
            name = os.path.basename(aar)[:-4]
            with zipfile.ZipFile(aar) as z:
                jars = [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', n)]
                for j in jars:
                    with z.open(j) as f, zipfile.ZipFile(f) as jz:
                        for e in jz.infolist():
                            n = e.filename
                            if e.is_dir() or n.upper() == 'META-INF/MANIFEST.MF':
                                continue
                            if n.startswith('META-INF/') and n.endswith('.kotlin_module'):
                                n = f'META-INF/{name}-{os.path.basename(n)}'  # one per library
                            out = os.path.join(target, dest, n)
                            os.makedirs(os.path.dirname(out), exist_ok=True)
                            with open(out, 'wb') as o:
                                o.write(jz.read(e))
    open(stamp, 'w').write(names)


def fix_res(text):
    # aapt v1 reads no <id name="x"/> in values files and no android:lStar (API 31; framework is 29)
    text = re.sub(r'<id\s+name=', '<item type="id" name=', text)
    text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
    return re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)


def library_res():
    """-> (res dirs, library packages with resources, library manifests)."""
    dirs, pkgs, manifests = [], [], []
    for aar in aars['compile'] + aars['test']:
        name = os.path.basename(aar)[:-4]
        out = f'{target}/aar-res/{name}'
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            man = z.read('AndroidManifest.xml').decode()
            manifests.append(man)
            pkg = re.search(r'package="([^"]+)"', man).group(1)
            rtxt = z.read('R.txt').decode().strip() if 'R.txt' in names else ''
            if rtxt:
                pkgs.append(pkg)
            res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if not res:
                continue
            if not os.path.isdir(out):
                for n in res:
                    p = os.path.join(out, n)
                    os.makedirs(os.path.dirname(p), exist_ok=True)
                    data = z.read(n)
                    if n.endswith('.xml'):
                        data = fix_res(data.decode()).encode()
                    open(p, 'wb').write(data)
            dirs.append(f'{out}/res')
    return dirs, sorted(set(pkgs) - {APP_PKG}), manifests


def merged_manifest(manifests):
    app = open(f'{base}/src/main/AndroidManifest.xml').read()
    ET.register_namespace('android', 'http://schemas.android.com/apk/res/android')
    acts = [ET.tostring(a, encoding='unicode').strip() for m in manifests
            for a in ET.fromstring(m).findall('application/activity')]
    merged = app.replace('</application>', '\n'.join(acts) + '\n    </application>')
    merged = merged.replace('${applicationId}', APP_PKG)
    path = f'{target}/AndroidManifest.xml'
    open(path, 'w').write(merged)
    return path


def aapt(res_dirs, pkgs, manifest):
    gen = f'{target}/generated-sources/aapt'
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
           '-S', f'{base}/src/main/res']
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(f'{base}/src/main/assets'):
        cmd += ['-A', f'{base}/src/main/assets']
    cmd += ['--extra-packages', ':'.join(pkgs), '-J', gen, '-F', f'{target}/resources.ap_']
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit('aapt failed:\n' + r.stderr)
    # the app's R.java is committed with its ids pinned by res/values/public.xml
    os.remove(f"{gen}/{APP_PKG.replace('.', '/')}/R.java")
    for f in glob.glob(f'{gen}/**/R.java', recursive=True):
        s = open(f).read()
        m = re.search(r'int ColorStateListItem_lStar\s*=\s*(\w+);', s)
        if m and 'ColorStateListItem_android_lStar' not in s:
            s = s.replace(m.group(0), m.group(0) + f'\n        public static final int ColorStateListItem_android_lStar = {m.group(1)};')
            open(f, 'w').write(s)


def test_config(manifest):
    d = f'{target}/test-classes/com/android/tools'
    os.makedirs(d, exist_ok=True)
    open(f'{d}/test_config.properties', 'w').write(
        f'android_merged_manifest={manifest}\nandroid_resource_apk={target}/resources.ap_\n'
        f'android_custom_package={APP_PKG}\n')


if not (shutil.which('aapt') and os.path.exists(FRAMEWORK)):
    sys.exit('aapt or framework-res.apk missing: apt-get install -y aapt android-framework-res')
unpack_classes()
res_dirs, pkgs, manifests = library_res()
manifest = merged_manifest(manifests)
aapt(res_dirs, pkgs, manifest)
test_config(manifest)
