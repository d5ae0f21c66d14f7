#!/usr/bin/env python3
"""Does for the Maven build what the Android Gradle plugin would: puts each AAR's classes on the
class path (compile-scope AARs into target/classes, test-scope ones into target/test-classes),
links the app's and the AARs' resources with Debian's aapt against framework-res.apk into
target/resources.ap_ with every library's R class, and writes the test_config.properties that
Robolectric reads. The app's own R stays the first commit's src/main/java/plus/nadezhda/R.java.

Usage: android-prepare.py <project dir> <build dir>
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
# aapt 10 predates these forms: ids declared as <id/>, and API 31's android:lStar.
FIXES = [
    (re.compile(r'<id\s+name="([^"]+)"\s*/>'), r'<item type="id" name="\1"/>'),
    (re.compile(r'\s+android:lStar="[^"]*"'), ''),
    (re.compile(r'\s*<item\s+name="android:lStar">[^<]*</item>'), ''),
    (re.compile(r'\s*<attr\s+name="android:lStar"\s*/>'), ''),
]


def unpack_aar(aar, dest, res_dir):
    """Unpacks classes.jar and libs/*.jar of one AAR into dest and its res/ (made readable for
    aapt 10) into res_dir; returns the AAR's package and its res folder, or None without one."""
    has_res = False
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    jar.extractall(dest)
            elif name.startswith('res/') and not name.endswith('/'):
                data = z.read(name)
                if name.endswith('.xml'):
                    text = data.decode('utf-8')
                    for pattern, repl in FIXES:
                        text = pattern.sub(repl, text)
                    data = text.encode('utf-8')
                path = os.path.join(res_dir, name)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, 'wb') as f:
                    f.write(data)
                has_res = True
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    return package, (os.path.join(res_dir, 'res') if has_res else None)


def main():
    base, build = sys.argv[1], sys.argv[2]
    gen = os.path.join(build, 'generated-sources', 'r')
    aar_res = os.path.join(build, 'aar-res')
    for d in (gen, aar_res):
        shutil.rmtree(d, ignore_errors=True)
    os.makedirs(gen)
    packages, res_dirs = [], []
    for scope, dest in (('compile', 'classes'), ('test', 'test-classes')):
        folder = os.path.join(build, 'aars', scope)
        for aar in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
            package, res = unpack_aar(os.path.join(folder, aar), os.path.join(build, dest),
                                      os.path.join(aar_res, aar[:-4]))
            packages.append(package)
            if res:
                res_dirs += ['-S', res]
    manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(build, 'resources.ap_')
    subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
                    '--no-version-vectors', '-M', manifest, '-I', FRAMEWORK_RES,
                    '-S', os.path.join(base, 'src', 'main', 'res')] + res_dirs +
                   ['-J', gen, '--extra-packages', ':'.join(sorted(set(packages))), '-F', apk],
                   check=True)
    # The app's R is the first commit's own; aapt's copy of it must not be compiled too.
    os.remove(os.path.join(gen, 'plus', 'nadezhda', 'R.java'))
    config = os.path.join(build, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write(f'android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n'
                'android_custom_package=plus.nadezhda\n')


if __name__ == '__main__':
    main()
